/*
 * Pure helpers that decide which announcement banner a role sees and how it is stored. A role
 * comes from a path, and eligible combines the active, banner, audience and seen flags. version
 * keys an announcement by id and timestamp. record builds a trimmed copy whose links pass through
 * url, and archive puts the newest row first and keeps at most 100 rows.
 */
package id.biz.satset.common;

import java.net.URI;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Logika murni untuk banner serta arsip tanpa Android API. */
public final class BannerPolicy584 {
  /**
   * ".driver" is tested before ".merchant", so a path containing both yields "driver"; any other
   * path yields "customer".
   */
  public static String role(String pathAndQuery) {
    return pathAndQuery.contains(".driver") ? "driver" :
      pathAndQuery.contains(".merchant") ? "merchant" : "customer";
  }
  public static boolean homeUrl(String role, String url) {
    if (url == null) return false;
    String home = role.equals("driver") ? "https://app.example/home482/index.html" :
      "file:///android_asset/" + (role.equals("merchant") ? "storyboard.html" : "home/index.html");
    return url.equals(home);
  }
  public static String url(String raw) {
    try {
      // Null input, more than 2048 chars, surrounding whitespace or any control or space character
      // all give ""; every rejection returns "", never null.
      if (raw == null || raw.length() > 2048 || !raw.equals(raw.trim()) || raw.matches("(?s).*[\\x00-\\x20\\x7f].*")) return "";
      URI u = new URI(raw);
      String h = u.getHost();
      if (!"https".equalsIgnoreCase(u.getScheme()) || h == null || u.getRawUserInfo() != null) return "";
      h = h.toLowerCase(Locale.ROOT);
      if (h.equals("localhost") || h.endsWith(".localhost") || h.endsWith(".local") || h.contains(":")) return "";
      if (h.matches("[0-9.]+")) return "";
      return raw;
    } catch (Exception e) { return ""; }
  }
  public static boolean audience(JSONObject a, String role) {
    // A missing audience counts as "all"; the match ignores case on the stored value only, so role
    // must already be lower case.
    String v = a.optString("audience", "all").toLowerCase(Locale.ROOT);
    return v.equals("all") || v.equals("semua") || v.equals(role);
  }
  public static String version(String id, JSONObject a) {
    // Id "a1" with createdAt 1700 gives "a1@1700"; without createdAt, updatedAt is used, then 0.
    return id + "@" + a.optLong("createdAt", a.optLong("updatedAt", 0));
  }
  public static boolean eligible(JSONObject a, String role, boolean seen) {
    return a != null && a.optBoolean("active", true) && a.optBoolean("banner", true) && audience(a, role) && !seen;
  }
  public static JSONArray archive(JSONArray current, JSONObject a, String version, long seen) throws JSONException {
    JSONArray out = new JSONArray();
    // Round-tripping through toString copies the announcement, so adding version and seenAt leaves
    // the caller's object unchanged.
    JSONObject row = new JSONObject(a.toString());
    row.put("version", version); row.put("seenAt", seen); out.put(row);
    // The new row is first and counts toward the 100 limit, so at most 99 older rows survive;
    // older rows with the same version are dropped, which keeps one row per version.
    for (int i = 0; i < current.length() && out.length() < 100; i++) {
      JSONObject old = current.optJSONObject(i);
      if (old != null && !version.equals(old.optString("version"))) out.put(old);
    }
    return out;
  }
  public static JSONObject record(String id, JSONObject a) throws JSONException {
    JSONObject o = new JSONObject();
    o.put("id", id);
    // The title, or its default when absent, is cut to at most 100 chars, as the body is to 2000.
    o.put("title", a.optString("title", "Informasi SatSet").substring(0, Math.min(100, a.optString("title", "Informasi SatSet").length())));
    String bodyRaw = a.optString("body", a.optString("message", ""));
    o.put("body", bodyRaw.substring(0, Math.min(2000, bodyRaw.length())));
    o.put("createdAt", a.optLong("createdAt", a.optLong("updatedAt", 0L)));
    o.put("linkUrl", url(a.optString("linkUrl", a.optString("url", ""))));
    o.put("imageUrl", url(a.optString("imageUrl", a.optString("image", ""))));
    o.put("banner", a.optBoolean("banner", true));
    return o;
  }
}
