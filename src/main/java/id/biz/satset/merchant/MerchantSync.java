/*
 * Reads and writes merchant order records and classifies their status strings. read reaches
 * MerchantBandwidth.read by reflection through readWith, which pauses a token and path pair after
 * a failure. patch loads the live order with its ETag, checks and merges the change in merge, and
 * writes it back with If-Match, so a concurrent change fails with 412 instead of being
 * overwritten. The status helpers decide which merchant steps are permitted and feed the counts
 * that orders pushes into the StoryboardUI web view. The blocked map is the only shared state
 * here, and it is guarded by synchronizing on itself.
 */
package id.biz.satset.merchant;

import android.app.Activity;

import id.biz.satset.integration.SharedSync;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class MerchantSync {
    /**
     * Maps "token|path" to the millisecond deadline until which reads are refused. Insertion order
     * lets readWith evict the earliest-inserted entries once more than 64 are held; re-putting an
     * existing key keeps its original position.
     */
    static final Map<String, Long> blocked = new LinkedHashMap<>();

    /**
     * Supplies the actual read; readWith adds only the pause bookkeeping around it.
     */
    interface Loader {
        JSONObject load() throws Exception;
    }
    /**
     * One HTTP exchange. update sends exactly one GET and then at most one PUT through it, and
     * Reply carries the status code, body and ETag header.
     */
    interface Transport {
        Reply request(String method, String path, String token, String body,
                String etag) throws Exception;
    }
    static final class Reply {
        int code; String body; String etag;
        Reply(int c, String b, String e) { code = c; body = b; etag = e; }
    }

    /**
     * now is compared with stored deadlines, so every caller must use the same clock. read uses
     * System.nanoTime in milliseconds, which is not moved by wall-clock changes.
     */
    static JSONObject readWith(String path, String token, long now,
            Loader loader) throws Exception {
        String key = token + "|" + path;
        synchronized (blocked) {
            Long until = blocked.get(key);
            // A paused key fails fast without calling the loader. For example, a failure at
            // now=1000 with a 30 s wait stores 31000, so a call at 20000 throws immediately and a
            // call at 31001 tries again.
            if (until != null && until > now) {
                throw new IOException("Pembacaan server dijeda sementara. "
                        + "Periksa koneksi atau kuota Firebase.");
            }
        }
        try {
            JSONObject value = loader.load();
            // A success clears any earlier pause for the same token and path.
            synchronized (blocked) { blocked.remove(key); }
            return value;
        } catch (Exception e) {
            // Jeda pembacaan jalur yang gagal; lebih lama bila kuota habis.
            String text = String.valueOf(e.getMessage()).toLowerCase(
                    java.util.Locale.US);
            // String.valueOf turns a null message into "null", so this check never throws.
            // Messages mentioning quota, disabled or usage limit pause for five minutes; any other
            // failure pauses for 30 seconds.
            long wait = text.contains("quota") || text.contains("disabled")
                    || text.contains("usage limit") ? 5 * 60_000L : 30_000L;
            synchronized (blocked) {
                blocked.put(key, now + wait);
                while (blocked.size() > 64) {
                    blocked.remove(blocked.keySet().iterator().next());
                }
            }
            // The original exception is rethrown after the pause is recorded, so callers still see
            // the real cause.
            throw e;
        }
    }

    public static JSONObject read(final String path, final String token)
            throws Exception {
        return readWith(path, token, System.nanoTime() / 1_000_000L,
                new Loader() {
            @Override public JSONObject load() throws Exception {
                try {
                    java.lang.reflect.Method method = Class.forName(
                            "id.biz.satset.merchant.MerchantBandwidth")
                            .getDeclaredMethod("read", String.class,
                                    String.class);
                    method.setAccessible(true);
                    // The static read is invoked with a null receiver. Unwrapping
                    // InvocationTargetException lets readWith choose the wait from the real
                    // message rather than the wrapper's.
                    return (JSONObject) method.invoke(null, path, token);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof Exception) {
                        throw (Exception) cause;
                    }
                    throw e;
                }
            }
        });
    }

    static String status(JSONObject order) {
        // A missing status becomes an empty string, which none of the status patterns below match.
        return order.optString("status", "").trim()
                .toUpperCase(java.util.Locale.US);
    }

    public static boolean done(String status) {
        if (status == null) return false;
        String value = status.trim().toUpperCase(java.util.Locale.US);
        // matches() must cover the whole string. So " selesai " becomes "SELESAI" and counts as
        // done, while "COMPLETED_LATE" does not.
        return value.matches("COMPLETED|DELIVERED|DONE|FINISH|FINISHED|COMPLETE|SELESAI");
    }

    public static boolean cancelled(String status) {
        return status != null && status.trim()
                .toUpperCase(java.util.Locale.US).matches(
                        "CANCEL|CANCELLED|CANCELED|BATAL|DIBATALKAN|"
                        + "REJECTED|DECLINED|EXPIRED|FAILED");
    }

    public static long shopTotal(JSONObject order) {
        // foodTotal is preferred, then cartTotal, then 0, and negative totals are clamped to 0.
        long food = order.optLong("foodTotal", order.optLong("cartTotal", 0L));
        return Math.max(0L, food);
    }

    /**
     * An order is closed when its status is done or cancelled, or when either spelling of the
     * cancelled boolean flag is true.
     */
    static boolean closed(JSONObject order) {
        return done(status(order)) || cancelled(status(order))
                || order.optBoolean("cancelled")
                || order.optBoolean("canceled");
    }

    /**
     * A non-blank merchantStatus always wins. Otherwise the shared status is used only when it is
     * one of the three merchant steps; for example, a status of "ON_TRIP" with no merchantStatus
     * yields "SEARCHING".
     */
    public static String phase(JSONObject order) {
        String raw = order.optString("merchantStatus", "")
                .trim().toUpperCase(java.util.Locale.US);
        if (!raw.isEmpty()) return raw;
        String shared = status(order);
        return shared.matches("MERCHANT_ACCEPTED|PREPARING|READY")
                ? shared : "SEARCHING";
    }

    public static String displayState(JSONObject order) {
        String shared = status(order);
        // Closed orders and orders already moving with the driver show the shared trip status; all
        // others show the merchant phase.
        if (closed(order) || shared.matches(
                "PICKED_UP|ORDER_PICKED_UP|ON_TRIP|DELIVERING|"
                + "ON_DELIVERY|TO_DROPOFF|IN_TRANSIT")) {
            return shared;
        }
        return phase(order);
    }

    /**
     * Allows only one step forward along the chain blank or SEARCHING, then MERCHANT_ACCEPTED,
     * then PREPARING, then READY. Repeats, skips and backward moves are refused, and next is
     * compared exactly, without trimming or case folding.
     */
    public static boolean allowed(String current, String next) {
        String now = current == null ? "" : current.trim()
                .toUpperCase(java.util.Locale.US);
        return ("MERCHANT_ACCEPTED".equals(next)
                && (now.isEmpty() || "SEARCHING".equals(now)))
                || ("PREPARING".equals(next)
                && "MERCHANT_ACCEPTED".equals(now))
                || ("READY".equals(next)
                && "PREPARING".equals(now));
    }

    /**
     * Rejects the patch unless merchantId is 1 to 160 characters from [A-Za-z0-9_-] and equals the
     * order's merchantUid. The order must also be open, and any requested merchant step must be
     * the next one.
     */
    static JSONObject merge(JSONObject live, JSONObject patch, String merchantId)
            throws Exception {
        if (merchantId == null || !merchantId.matches("[A-Za-z0-9_-]{1,160}")
                || !merchantId.equals(live.optString("merchantUid"))) {
            throw new IOException("Pesanan bukan milik toko ini.");
        }
        if (closed(live)) throw new IOException("Pesanan sudah ditutup.");
        String requested = patch.optString("merchantStatus", "");
        if (!requested.isEmpty() && !allowed(phase(live), requested)) {
            throw new IOException("Tahap toko sudah berubah atau harus "
                    + "dilanjutkan oleh driver.");
        }
        String tripStatus = patch.optString("status", "");
        // The only trip status a merchant may write is CANCELLED, and only before pickup. Pickup
        // is detected either from a positive pickedUpAt or from an in-delivery status.
        if (!tripStatus.isEmpty()) {
            if (!"CANCELLED".equals(tripStatus)) {
                throw new IOException("Tahap pengiriman mengikuti driver.");
            }
            boolean picked = live.optLong("pickedUpAt", 0L) > 0L
                    || status(live).matches(
                            "PICKED_UP|ORDER_PICKED_UP|ON_TRIP|DELIVERING|"
                            + "ON_DELIVERY|TO_DROPOFF|IN_TRANSIT");
            if (picked) {
                throw new IOException("Pesanan sudah dibawa driver. Hubungi admin.");
            }
        }
        // The live order is copied through a JSON string round trip, so overlaying patch keys
        // never alters the caller's object.
        JSONObject next = new JSONObject(live.toString());
        java.util.Iterator<String> fields = patch.keys();
        while (fields.hasNext()) {
            String key = fields.next();
            next.put(key, patch.get(key));
        }
        // _id is removed after the overlay, so it is dropped even when the patch supplies one.
        next.remove("_id");
        next.put("updatedAt", System.currentTimeMillis());
        return next;
    }

    static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field value = owner.getClass().getDeclaredField(name);
        value.setAccessible(true);
        return value.get(owner);
    }

    static void update(String path, String token, JSONObject patch, String merchantId,
            Transport transport) throws Exception {
        // The path must be a single order node and the token non-empty before any network call is
        // made.
        if (!path.matches("/orders/[A-Za-z0-9_-]{1,160}") || token == null
                || token.isEmpty()) {
            throw new IOException("Sesi pesanan tidak valid.");
        }
        Reply live = transport.request("GET", path, token, null, null);
        // Requires a 200 reply with an ETag. A body of "null" means the order node does not exist.
        if (live.code != 200 || live.etag == null || live.etag.isEmpty()
                || "null".equals(live.body)) {
            throw new IOException("Pesanan belum dapat dimuat.");
        }
        // Tulis bersyarat dengan ETag agar perubahan orang lain tidak tertimpa.
        Reply write = transport.request("PUT", path, token, merge(
                new JSONObject(live.body), patch, merchantId).toString(),
                live.etag);
        if (write.code == 412) {
            throw new IOException("Pesanan berubah. Muat ulang sebelum "
                    + "mencoba kembali.");
        }
        if (write.code != 200) throw new IOException("Perubahan belum tersimpan.");
    }

    public static void patch(final Activity activity, final String path,
            final String token, final JSONObject patch) throws Exception {
        // The merchant id is captured once. Each request rechecks it against the activity, so a
        // switch of store session during the GET and PUT aborts the update.
        final String merchantId = (String) field(activity, "merchantId");
        update(path, token, patch, merchantId, new Transport() {
            @Override public Reply request(String method, String requestPath,
                    String requestToken, String body, String etag)
                    throws Exception {
                if (!merchantId.equals(field(activity, "merchantId"))) {
                    throw new IOException("Sesi toko berubah.");
                }
                java.net.HttpURLConnection connection =
                        (java.net.HttpURLConnection) new java.net.URL(
                                "https://merchant-db.example"
                                + requestPath + ".json?auth="
                                + java.net.URLEncoder.encode(
                                        requestToken, "UTF-8"))
                        .openConnection();
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(15_000);
                // Redirects are not followed, so a 3xx reply comes back as its own code, and
                // update treats any non-200 code as a failure.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod(method);
                if ("GET".equals(method)) {
                    // The ETag is requested only on the GET. The PUT then sends that value in
                    // if-match, and the server answers 412 if the node has changed since.
                    connection.setRequestProperty("X-Firebase-ETag", "true");
                }
                if (etag != null) connection.setRequestProperty("if-match", etag);
                try {
                    if (body != null) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type",
                                "application/json; charset=UTF-8");
                        try (java.io.OutputStream stream =
                                connection.getOutputStream()) {
                            stream.write(body.getBytes("UTF-8"));
                        }
                    }
                    int code = connection.getResponseCode();
                    String nextEtag = connection.getHeaderField("ETag");
                    // Replies of 400 or above are read from the error stream, which may be null
                    // and then yields an empty body.
                    java.io.InputStream stream = code >= 400
                            ? connection.getErrorStream()
                            : connection.getInputStream();
                    java.io.ByteArrayOutputStream output =
                            new java.io.ByteArrayOutputStream();
                    if (stream != null) {
                        try (java.io.InputStream in = stream) {
                            byte[] buffer = new byte[4096];
                            int read;
                            while ((read = in.read(buffer)) != -1) {
                                // Reading stops with an error once the body would exceed 4 MiB.
                                if (output.size() + read > 4 * 1024 * 1024) {
                                    throw new IOException("Data pesanan "
                                            + "terlalu besar.");
                                }
                                output.write(buffer, 0, read);
                            }
                        }
                    }
                    return new Reply(code, output.toString("UTF-8"), nextEtag);
                } finally {
                    connection.disconnect();
                }
            }
        });
        // Runs only after update returns without throwing, and asks MerchantBandwidth to drop its
        // cached reads. Failures here are ignored, so a saved change is never reported as failed.
        try {
            java.lang.reflect.Method refresh = Class.forName(
                    "id.biz.satset.merchant.MerchantBandwidth")
                    .getDeclaredMethod("invalidate");
            refresh.setAccessible(true);
            refresh.invoke(null);
        } catch (Exception ignored) {}
    }

    /**
     * Counts every JSONObject in total. Done orders add to completed and to revenue, and orders
     * that are not closed count as active; cancelled orders appear only in total. For example,
     * SELESAI 20000, PREPARING and BATAL give 3, 1, 1 and "Rp 20.000".
     */
    public static void orders(Activity activity, List<?> values) {
        int total = 0, active = 0, completed = 0;
        long revenue = 0;
        if (values != null) {
            for (Object value : values) {
                if (!(value instanceof JSONObject)) continue;
                JSONObject order = (JSONObject) value;
                total++;
                if (done(status(order))) {
                    completed++;
                    revenue += shopTotal(order);
                } else if (!closed(order)) {
                    active++;
                }
            }
        }
        // Digit grouping is forced to dots whichever separator the locale produces.
        String money = String.format(new java.util.Locale("id", "ID"),
                "Rp %,d", revenue).replace(',', '.');
        // JSONObject.quote escapes the strings so they are safe JavaScript string literals.
        String js = "window.renderStats(" + total + "," + active + ","
                + completed + "," + JSONObject.quote(money) + ");"
                + "window.updateSummary("
                + JSONObject.quote("Data server berhasil dimuat • "
                        + total + " pesanan") + ");";
        try {
            Class<?> board = Class.forName("id.biz.satset.merchant.StoryboardUI");
            java.lang.reflect.Field queued = board.getDeclaredField("currentOrder");
            queued.setAccessible(true);
            // The script is always stored in StoryboardUI.currentOrder. It runs immediately only
            // when the board's owner is this activity, the web view exists and the activity is not
            // finishing. Reflection failures are ignored.
            queued.set(null, js);
            java.lang.reflect.Field owner = board.getDeclaredField("owner");
            owner.setAccessible(true);
            java.lang.reflect.Field view = board.getDeclaredField("web");
            view.setAccessible(true);
            Object web = view.get(null);
            if (owner.get(null) == activity && web != null
                    && !activity.isFinishing()) {
                web.getClass().getMethod("evaluateJavascript", String.class,
                        Class.forName("android.webkit.ValueCallback"))
                        .invoke(web, js, null);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Despite sharing a name with the blocked map, this method does not consult that map; the
     * decision is made by SharedSync.
     */
    public static boolean blocked(JSONObject order) {
        return SharedSync.blocked(order);
    }
}
