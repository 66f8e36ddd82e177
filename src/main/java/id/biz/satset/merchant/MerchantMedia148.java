/*
 * Recognises a PATCH that writes a store's logo or banner to the `rtdb.example` database and turns
 * it into a role-tagged payload, sent through `CatalogRead146.send` with the session token from
 * the URL. Requests that do not match return null, so the caller can handle them another way.
 * Requests that match but carry bad data throw `IOException` with a user-facing message.
 */
package id.biz.satset.merchant;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Map;

import org.json.JSONObject;

/** Contract for merchant-owned logo and banner persistence. */
public final class MerchantMedia148 {
    static final String HOST = "rtdb.example";

    /**
     * Returns null when the method, scheme, host, path or body shape does not match; only then are
     * headers and the image value checked, which throw instead.
     */
    public static JSONObject payload(String method, String url, String body, Map<String, String> headers)
            throws Exception {
        if (!"PATCH".equals(method)) return null;
        URI uri = new URI(url);
        if (!"https".equals(uri.getScheme()) || !HOST.equals(uri.getHost())) return null;
        String path = uri.getPath();
        // Example: "/merchants/shop_01.json" passes, while nested paths, other characters and ids
        // over 160 characters do not.
        if (path == null || !path.matches("/merchants/[A-Za-z0-9_-]{1,160}\\.json")) return null;
        JSONObject object = new JSONObject(body == null ? "{}" : body);
        // The body must hold exactly one key, and that key must be "banner" or "logo".
        if (object.length() != 1 || (!object.has("banner") && !object.has("logo"))) return null;
        // Header names are matched exactly, including case, so only these two spellings trigger
        // the refusal.
        if (headers.containsKey("if-match") || headers.containsKey("X-Firebase-ETag")) {
            throw new IOException("Unggah bersyarat tidak didukung.");
        }
        Object value = object.get(object.has("banner") ? "banner" : "logo");
        // The value must be a JPEG data URI of at most 50000 characters.
        if (!(value instanceof String) || !((String) value).startsWith("data:image/jpeg;base64,")
                || ((String) value).length() > 50000) {
            throw new IOException("Ukuran atau format foto belum sesuai.");
        }
        return new JSONObject().put("role", "merchant").put("method", "PATCH")
                .put("path", path.substring(1, path.length() - 5)).put("body", object);
    }

    /**
     * The query must consist of a single `auth=value` pair; any other parameter, a part without
     * "=", or a repeated auth throws.
     */
    public static String token(String url) throws Exception {
        String query = new URI(url).getRawQuery();
        String token = null;
        if (query != null) for (String part : query.split("&")) {
            String[] kv = part.split("=", 2);
            if (!"auth".equals(URLDecoder.decode(kv[0], "UTF-8")) || kv.length != 2 || token != null) {
                throw new IOException("Parameter sesi tidak valid.");
            }
            token = URLDecoder.decode(kv[1], "UTF-8");
        }
        // A missing or blank token, or the literal text "null", asks the user to sign in again.
        if (token == null || token.trim().isEmpty() || "null".equals(token)) {
            throw new IOException("Masuk kembali ke akun Merchant.");
        }
        return token;
    }

    public static SessionFix.Response request(String method, String url, String body, Map<String, String> headers)
            throws Exception {
        JSONObject payload = payload(method, url, body, headers);
        if (payload == null) return null;
        return CatalogRead146.send(payload, token(url));
    }
}
