/*
 * Sends one request through a single gateway endpoint and returns the JSON that the reply wraps.
 * Every call is an HTTP POST, and its JSON envelope names the role, path, method and body, so the
 * method argument travels only inside the envelope. The reply is read up to a size cap and parsed.
 * It then either becomes a user-facing error or is unwrapped from its body field.
 */
package id.biz.satset.merchant;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public final class RegistrationTransport123 {
    public static JSONObject call(String role, String path, String method, JSONObject body, String bearer)
            throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://payments-worker.example/v1/database")
                .openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Redirects are not followed, so a 3xx reply falls into the non-2xx error branch
            // below.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Authorization", "Bearer " + bearer);
            connection.setDoOutput(true);
            JSONObject envelope = new JSONObject().put("role", role).put("path", path)
                    .put("method", method).put("body", body);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(envelope.toString().getBytes("UTF-8"));
            }
            int code = connection.getResponseCode();
            InputStream input = code >= 200 && code < 300 ? connection.getInputStream()
                    : connection.getErrorStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            if (input != null) {
                try (InputStream source = input) {
                    byte[] part = new byte[4096];
                    int read;
                    while ((read = source.read(part)) != -1) {
                        // Caps the buffered reply at 1 << 20 = 1,048,576 bytes; the check runs
                        // before each write, so a reply of exactly that size is still accepted.
                        if (buffer.size() + read > 1 << 20) {
                            throw new IllegalStateException("Respons server terlalu besar.");
                        }
                        buffer.write(part, 0, read);
                    }
                }
            }
            JSONObject response;
            try {
                // Error replies are parsed too, because their message is read from the JSON; a
                // body that is not JSON, including an empty one, fails here with the generic
                // message whatever the status.
                response = new JSONObject(buffer.toString("UTF-8"));
            } catch (Exception parse) {
                throw new IllegalStateException("Respons server belum sesuai. Coba kembali.");
            }
            if (code < 200 || code >= 300) {
                // Takes the error field first, then message, then a fixed text; a 401 always
                // replaces that with the sign-in-again text.
                String message = response.optString("error",
                        response.optString("message", "Permintaan ditolak server."));
                if (code == 401) message = "Sesi berakhir. Masuk kembali dengan Google.";
                if (message.contains("Jalur akses") || message.contains("Path tidak")
                        || message.contains("Metode tidak didukung")
                        || message.contains("Server pendaftaran perlu")) {
                    message = "Fitur pendaftaran baru belum diaktifkan pada server SatSet."
                            + " Hubungi Admin untuk pembaruan server.";
                }
                throw new IllegalStateException(message);
            }
            // The payload may arrive as an object or as a JSON-encoded string; any other or
            // missing body is rejected.
            Object result = response.opt("body");
            if (result instanceof JSONObject) return (JSONObject) result;
            if (result instanceof String) return new JSONObject((String) result);
            throw new IllegalStateException("Server belum mendukung pendaftaran terbaru.");
        } finally {
            connection.disconnect();
        }
    }

}
