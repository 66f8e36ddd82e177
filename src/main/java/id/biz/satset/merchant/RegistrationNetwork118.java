/*
 * Sends JSON requests over HTTP and turns failures into user-facing messages with a bracketed
 * code. request sends one call and returns the response body as a JSONObject, or throws
 * IllegalStateException with text from httpError. safeError maps any exception, including those
 * messages, to text fit for display.
 */
package id.biz.satset.merchant;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

public final class RegistrationNetwork118 {
    private static final int MAX_RESPONSE_BYTES = 1024 * 1024;

    private RegistrationNetwork118() {}

    /**
     * Sends body as UTF-8 JSON when non-null and the optional if-match header. Redirects are not
     * followed, so a 3xx response is reported as an error.
     */
    public static JSONObject request(String method, String url, JSONObject body,
                              String ifMatch) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setRequestMethod(method);
            c.setConnectTimeout(15000);
            c.setReadTimeout(20000);
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            if (ifMatch != null) c.setRequestProperty("if-match", ifMatch);
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream output = c.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }

            int code = c.getResponseCode();
            // Error bodies are read as well, so httpError can search them for server error
            // keywords. Either stream may be null, leaving raw empty.
            InputStream stream = code >= 200 && code < 300 ? c.getInputStream() : c.getErrorStream();
            String raw = "";
            if (stream != null) {
                try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // Checks before writing, so the buffer never holds more than 1 MiB; a
                        // larger body aborts the request.
                        if (output.size() + read > MAX_RESPONSE_BYTES) {
                            throw new IllegalStateException(
                                    "Respons server terlalu besar. Coba kembali. [REG-RESPONSE]");
                        }
                        output.write(buffer, 0, read);
                    }
                    raw = new String(output.toByteArray(), StandardCharsets.UTF_8);
                }
            }

            if (code < 200 || code >= 300) {
                throw new IllegalStateException(httpError(code, raw));
            }
            // An empty body or literal null becomes an empty object, which RegistrationLogic121
            // treats as "no record".
            if (raw.trim().isEmpty() || raw.trim().equals("null")) return new JSONObject();
            try {
                return new JSONObject(raw);
            } catch (JSONException error) {
                throw new IllegalStateException(
                        "Respons server bukan data pendaftaran yang valid. Coba kembali. [REG-FORMAT]",
                        error);
            }
        } finally {
            // Runs on every path, including the size and format failures above.
            c.disconnect();
        }
    }

    /**
     * Keywords in the body take precedence over the status, so a 401 whose body names
     * TOKEN_EXPIRED gets the session message. A 412 yields REG-CONFLICT, the text register looks
     * for. Other 5xx codes carry the number, e.g. 503 gives "[REG-HTTP-503]".
     */
    static String httpError(int code, String raw) {
        if (raw.contains("OPERATION_NOT_ALLOWED")) {
            return "Login Google belum diaktifkan pada Firebase Authentication. [REG-AUTH-PROVIDER]";
        }
        if (raw.contains("TOKEN_EXPIRED") || raw.contains("INVALID_ID_TOKEN")
                || raw.contains("CREDENTIAL_TOO_OLD_LOGIN_AGAIN")) {
            return "Sesi login kedaluwarsa. Masuk kembali dengan Google, lalu kirim pendaftaran. [REG-SESSION]";
        }
        if (raw.toLowerCase(Locale.US).contains("permission denied")) {
            return "Pendaftaran ditolak oleh aturan akses database. Hubungi Admin SatSet untuk memeriksa izin pendaftaran. [REG-PERMISSION]";
        }
        if (code == 401) {
            return "Sesi pendaftaran ditolak server. Masuk kembali dengan Google. [REG-HTTP-401]";
        }
        if (code == 403) {
            return "Pendaftaran ditolak oleh aturan akses server. Hubungi Admin SatSet untuk memeriksa izin pendaftaran. [REG-HTTP-403]";
        }
        if (code == 412) {
            return "Data resto sudah berubah atau sudah tersimpan. Coba kembali untuk memeriksa kepemilikannya. [REG-CONFLICT]";
        }
        if (code == 429) {
            return "Terlalu banyak permintaan. Tunggu sebentar lalu coba lagi. [REG-HTTP-429]";
        }
        if (code >= 500) {
            return "Server pendaftaran sedang bermasalah. Data belum terkonfirmasi; coba kembali. [REG-HTTP-" + code + "]";
        }
        return "Permintaan pendaftaran ditolak server. [REG-HTTP-" + code + "]";
    }

    /**
     * Illegal-argument and illegal-state messages are returned as-is, because this code builds
     * them as user text. Every other type falls to a fixed message, so raw exception text never
     * reaches the user.
     */
    public static String safeError(Exception error) {
        if (error instanceof IllegalArgumentException
                || error instanceof IllegalStateException) {
            String message = error.getMessage();
            return message == null ? "Data pendaftaran belum dapat diproses. [REG-DATA]" : message;
        }
        if (error instanceof SocketTimeoutException) {
            return "Server pendaftaran belum merespons tepat waktu. Coba kembali; data sebelumnya akan diperiksa. [REG-TIMEOUT]";
        }
        if (error instanceof UnknownHostException
                || error instanceof ConnectException
                || error instanceof NoRouteToHostException) {
            return "Server pendaftaran belum dapat dihubungi. Periksa koneksi lalu coba kembali. [REG-NETWORK]";
        }
        if (error instanceof SSLException) {
            return "Koneksi aman ke server gagal. Periksa tanggal dan waktu perangkat. [REG-TLS]";
        }
        if (error instanceof JSONException) {
            return "Data pendaftaran atau sesi login belum lengkap. Masuk kembali dengan Google. [REG-DATA]";
        }
        return "Pendaftaran belum berhasil. Coba kembali atau hubungi Admin SatSet. [REG-UNKNOWN]";
    }
}
