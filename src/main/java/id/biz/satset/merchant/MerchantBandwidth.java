/*
 * Builds order query paths and store URLs, and serves order queries through a small cache shared
 * by all callers under the class lock.
 */
package id.biz.satset.merchant;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public final class MerchantBandwidth {
    static class Entry { long at; String body; }
    // Short-lived cache for order queries, keyed by auth and path
    static final Map<String,Entry> cache = new LinkedHashMap<>();
    public static String orders(String uid) throws Exception {
        // The literal string "null" is rejected like a missing uid.
        if (uid == null || uid.isEmpty() || uid.equals("null")) throw new IllegalStateException("Merchant session unavailable");
        // quote wraps each value in double quotes before URL-encoding, so uid abc becomes
        // %22abc%22.
        return "/orders?orderBy=" + URLEncoder.encode(JSONObject.quote("merchantUid"), "UTF-8")
                + "&equalTo=" + URLEncoder.encode(JSONObject.quote(uid), "UTF-8");
    }
    public static String url(String path, String auth) throws Exception {
        int q = path.indexOf('?');
        String dbPath = q < 0 ? path : path.substring(0, q);
        String query = q < 0 ? "" : path.substring(q + 1);
        // Any query in the path is moved after the encoded auth parameter.
        return "https://orders-store.example" + dbPath + ".json?auth=" + URLEncoder.encode(auth, "UTF-8") + (query.isEmpty() ? "" : "&" + query);
    }
    public static synchronized JSONObject read(String path, String auth) throws Exception {
        if (!path.startsWith("/orders?")) return FirebaseRest.getRaw(path, auth);
        String cacheKey = auth + "|" + path;
        Entry e = cache.get(cacheKey);
        long now = System.currentTimeMillis();
        // Entries older than 3000 ms are fetched again, keyed per auth and path.
        if (e == null || now - e.at >= 3000L) {
            JSONObject fresh = FirebaseRest.getRaw(path, auth);
            e = new Entry();
            e.at = System.currentTimeMillis();
            e.body = fresh.toString();
            // Insertion order drives eviction, so past 16 entries the oldest-inserted key is
            // removed first.
            cache.put(cacheKey, e);
            while (cache.size() > 16) cache.remove(cache.keySet().iterator().next());
        }
        // Parsing a fresh object from the stored string keeps caller changes out of the cache.
        return new JSONObject(e.body);
    }
    public static synchronized void invalidate() { cache.clear(); }
}
