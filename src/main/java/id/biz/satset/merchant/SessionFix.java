/*
 * Manages the merchant sign-in session and sends authenticated REST calls to the realtime
 * database. session reads uid, idToken, refreshToken and expiry from the merchantAccount
 * preferences; when needed it trades the refresh token for new tokens and stores them back.
 * database builds each URL with the current token, sends it through the swappable transport and
 * retries once with a forced refresh. database, get and uid throw until initialize, auth or
 * session has run once. get reads through MerchantBandwidth, while getRaw, patch, put and delete
 * go through database, the writes first calling MerchantBandwidth.invalidate.
 */
package id.biz.satset.merchant;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

public final class SessionFix {
    /**
     * Sending goes through this interface; the package-visible static transport field holds the
     * instance in use.
     */
    interface Transport {
        Response send(String method, String url, String body,
                      Map<String, String> headers) throws Exception;
    }

    private static final class HttpTransport implements Transport {
        @Override
        public Response send(String method, String url, String body,
                             Map<String, String> headers) throws Exception {
            // Each handler here returns null for a request it does not take, and the first
            // non-null reply wins; only when all of them decline does the request reach the plain
            // connection below.
            Response profile = ProfilePicker150.request(method, url, body, headers);
            if (profile != null) return profile;
            Response media = MerchantMedia148.request(method, url, body, headers);
            if (media != null) return media;
            Response catalog = CatalogRead146.request(method, url, headers);
            if (catalog != null) return catalog;
            // Conditional (ETag) requests bypass the secure transport.
            if (!headers.containsKey("X-Firebase-ETag")
                    && !headers.containsKey("if-match")) {
                // The secure transport answers with a status, body and ETag array, or null to
                // decline.
                String[] secure = id.biz.satset.pricing.SecureTransport186.request(
                        method, url, body, "merchant");
                if (secure != null) return new Response(Integer.parseInt(secure[0]),
                        secure[1], secure[2]);
            }
            java.net.HttpURLConnection connection =
                    (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            try {
                connection.setRequestMethod(method);
                connection.setConnectTimeout(12_000);
                connection.setReadTimeout(18_000);
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                if (body != null) {
                    connection.setDoOutput(true);
                    try (java.io.OutputStream output = connection.getOutputStream()) {
                        output.write(body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                    }
                }
                int code = connection.getResponseCode();
                // Non-2xx replies are read from the error stream, which may be null and then
                // leaves an empty body; the ETag header is returned in both cases.
                java.io.InputStream stream = code >= 200 && code < 300
                        ? connection.getInputStream() : connection.getErrorStream();
                String text = "";
                if (stream != null) {
                    try (java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream()) {
                        byte[] buffer = new byte[4096];
                        for (int read; (read = stream.read(buffer)) != -1;) {
                            output.write(buffer, 0, read);
                        }
                        text = output.toString("UTF-8");
                    } finally {
                        stream.close();
                    }
                }
                return new Response(code, text, connection.getHeaderField("ETag"));
            } finally {
                connection.disconnect();
            }
        }
    }

    public static final class Response {
        public final int code;
        public final String body;
        public final String etag;

        public Response(int code, String body, String etag) {
            this.code = code;
            // A null body is stored as an empty string, so object can call isEmpty on it without a
            // null check.
            this.body = body == null ? "" : body;
            this.etag = etag;
        }
    }

    static volatile Transport transport = new HttpTransport();
    private static volatile android.content.Context app;

    public static void initialize(android.content.Context context) {
        // Keeps only the application context, so the static field does not hold an activity.
        app = context.getApplicationContext();
    }

    /** Read the active Firebase/RTDB pair used by the merchant REST layer. */
    public static FirebaseRest.Auth auth(android.content.Context context) throws Exception {
        // Also initializes from the given context; the pair is built from the uid and then the
        // token.
        initialize(context);
        String[] token = session(context);
        return new FirebaseRest.Auth(token[0], token[1]);
    }

    /** A single monitor makes account read + refresh atomic. */
    public static synchronized String[] session(android.content.Context context)
            throws Exception {
        return session(context, false);
    }

    private static synchronized String[] session(android.content.Context context,
                                                 boolean forceRefresh) throws Exception {
        initialize(context);
        android.content.SharedPreferences saved =
                context.getSharedPreferences("merchantAccount", android.content.Context.MODE_PRIVATE);
        String uid = saved.getString("uid", "");
        String token = saved.getString("idToken", "");
        String refresh = saved.getString("refreshToken", "");
        if (uid.isEmpty()) {
            throw new IllegalStateException("Masuk ke akun Merchant terlebih dahulu.");
        }
        long expiry = saved.getLong("expiry", 0);
        // Refreshes when forced, when no token is saved, or when 60 seconds or less remain before
        // the stored expiry; that expiry is already saved 60 seconds early, so a token with
        // expires_in 3600 is renewed about 58 minutes after it was issued.
        if (forceRefresh || token.isEmpty() || expiry <= System.currentTimeMillis() + 60_000L) {
            if (refresh.isEmpty()) {
                throw new IllegalStateException("Sesi perlu diperbarui. Masuk kembali.");
            }
            String key = "YOUR_FIREBASE_API_KEY";
            java.util.Map<String, String> headers = new java.util.HashMap<>();
            headers.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            Response response = transport.send("POST",
                    "https://securetoken.googleapis.com/v1/token?key=" + key,
                    "grant_type=refresh_token&refresh_token="
                            + URLEncoder.encode(refresh, "UTF-8"),
                    headers);
            // Only these four error codes mean the refresh token itself is dead; any other
            // failure, including an unreadable body, becomes a retryable IOException and keeps the
            // saved session.
            if (response.code < 200 || response.code >= 300) {
                String code = "";
                try {
                    code = new org.json.JSONObject(response.body)
                            .optJSONObject("error").optString("message");
                } catch (Exception ignored) {
                }
                if (code.equals("INVALID_REFRESH_TOKEN")
                        || code.equals("TOKEN_EXPIRED")
                        || code.equals("USER_DISABLED")
                        || code.equals("USER_NOT_FOUND")) {
                    // Clears the account only if the saved uid and refresh token are still the
                    // values read at the top, so credentials written by a new sign-in in the
                    // meantime are not wiped.
                    if (uid.equals(saved.getString("uid", ""))
                            && refresh.equals(saved.getString("refreshToken", ""))) {
                        saved.edit().clear().apply();
                    }
                    throw new IllegalStateException("Sesi tidak berlaku. Masuk kembali.");
                }
                throw new IOException("Sesi belum dapat diperbarui. Periksa internet dan coba lagi.");
            }
            org.json.JSONObject refreshed = new org.json.JSONObject(response.body);
            String userId = refreshed.getString("user_id");
            String freshToken = refreshed.getString("id_token");
            String freshRefresh = refreshed.getString("refresh_token");
            // The refreshed tokens must belong to the same user and be non-empty; getString throws
            // if any of the three fields is missing.
            if (!uid.equals(userId) || freshToken.isEmpty() || freshRefresh.isEmpty()) {
                throw new IllegalStateException("Sesi akun tidak cocok. Masuk kembali.");
            }
            // Checks again after the network call that the saved account has not changed, so fresh
            // tokens are never written over another account's session.
            if (!uid.equals(saved.getString("uid", ""))
                    || !refresh.equals(saved.getString("refreshToken", ""))) {
                throw new IllegalStateException("Sesi akun berubah. Permintaan dibatalkan.");
            }
            // expires_in is clamped to 120 through 86,400 seconds, defaulting to 3600; the saved
            // expiry subtracts 60 seconds so the check above renews early.
            long seconds = Math.max(120, Math.min(86_400, refreshed.optLong("expires_in", 3600)));
            saved.edit()
                    .putString("idToken", freshToken)
                    .putString("refreshToken", freshRefresh)
                    .putLong("expiry", System.currentTimeMillis() + seconds * 1000L - 60_000L)
                    .apply();
            token = freshToken;
        }
        return new String[]{uid, token};
    }

    /** RTDB REST call with ETag support and one replay with a refreshed session. */
    public static Response database(String method, String path, String body,
                                    String ifMatch, boolean returnEtag,
                                    String expectedUid) throws Exception {
        android.content.Context snapshot = app;
        if (snapshot == null) {
            throw new IllegalStateException("Sesi belum siap. Buka ulang aplikasi.");
        }
        // Makes at most two passes: the first uses the saved session, and the second forces a
        // refresh. The second runs only when AccessPolicy125.refresh accepts the first reply; on
        // that pass the signal is ignored and the reply goes through the status checks.
        for (int attempt = 0; attempt < 2; attempt++) {
            String[] session = session(snapshot, attempt > 0);
            if (expectedUid != null && !expectedUid.equals(session[0])) {
                throw new IllegalStateException("Akun berubah. Permintaan dibatalkan.");
            }
            // Any query in path is kept after the auth parameter: the path /stores/a?orderBy=x
            // gives a URL ending in /stores/a.json?auth=<token>&orderBy=x.
            int split = path.indexOf('?');
            String resource = split < 0 ? path : path.substring(0, split);
            String extraQuery = split < 0 ? "" : path.substring(split + 1);
            String url = "https://merchant-rtdb.example"
                    + resource + ".json?auth=" + URLEncoder.encode(session[1], "UTF-8")
                    + (extraQuery.isEmpty() ? "" : "&" + extraQuery);
            java.util.Map<String, String> headers = new java.util.HashMap<>();
            headers.put("Content-Type", "application/json; charset=UTF-8");
            // Either header makes HttpTransport skip the secure route and use its direct
            // connection.
            if (returnEtag) headers.put("X-Firebase-ETag", "true");
            if (ifMatch != null) headers.put("if-match", ifMatch);
            Response response = transport.send(method, url, body, headers);
            // If the saved uid changed while the request was in flight, the reply is dropped
            // rather than returned to a caller working for another account.
            if (!session[0].equals(snapshot.getSharedPreferences("merchantAccount",
                    android.content.Context.MODE_PRIVATE).getString("uid", ""))) {
                throw new IllegalStateException("Sesi akun berubah. Respons diabaikan.");
            }
            if (AccessPolicy125.refresh(response.code, response.body) && attempt == 0) continue;
            // 412 is HTTP Precondition Failed, the status sent when an if-match ETag no longer
            // matches the stored data.
            if (response.code == 412) {
                throw new IllegalStateException("Data pesanan atau toko sudah berubah. Muat ulang sebelum mencoba lagi.");
            }
            if (response.code == 401 || response.code == 403) {
                throw new IllegalStateException(
                        AccessPolicy125.failure(response.code, response.body, path));
            }
            if (response.code < 200 || response.code >= 300) {
                throw new IOException("Server belum dapat memproses permintaan. Coba lagi.");
            }
            return response;
        }
        throw new IllegalStateException("Sesi belum dapat diperbarui.");
    }

    public static JSONObject get(String path, String token) throws Exception {
        android.content.Context snapshot = app;
        if (snapshot == null) throw new IllegalStateException("Sesi belum siap.");
        // Reads through MerchantBandwidth with the current session's token, which may be refreshed
        // first.
        return MerchantBandwidth.read(path, session(snapshot)[1]);
    }

    public static JSONObject getRaw(String resourcePath, String idToken) throws Exception {
        // An empty body or a literal null body comes back as an empty object.
        Response response = database("GET", resourcePath, null, null, false, null);
        return object(response.body);
    }

    public static void patch(String path, String token, JSONObject body) throws Exception {
        // invalidate runs before the write, so it happens even if the write then throws.
        MerchantBandwidth.invalidate();
        database("PATCH", path, body.toString(), null, false, null);
    }

    public static void put(String path, String token, JSONObject body) throws Exception {
        MerchantBandwidth.invalidate();
        database("PUT", path, body.toString(), null, false, null);
    }

    public static void delete(String path, String token) throws Exception {
        MerchantBandwidth.invalidate();
        database("DELETE", path, null, null, false, null);
    }

    static JSONObject object(String body) throws Exception {
        // The trimmed literal null and an empty body both become an empty object; any other text
        // that is not JSON throws.
        return body.isEmpty() || "null".equals(body.trim()) ? new JSONObject()
                : new JSONObject(body);
    }

    static String uid() throws Exception {
        android.content.Context snapshot = app;
        if (snapshot == null) throw new IllegalStateException("Sesi belum siap.");
        // Returns the saved uid, refreshing the token first if it is due, and throws if the
        // account is signed out.
        return session(snapshot)[0];
    }
}
