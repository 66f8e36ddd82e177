/*
 * Runs live driver tracking for one order inside a host activity, reaching that activity's fields
 * (liveMap, liveOrderId, merchantId, h, mapPoller) and its methods (mapNative, osm) by reflection.
 * open checks the order and hands it to mapNative. tick keeps one Session per activity, fetches
 * the order on a background thread, and back on the UI thread either redraws the map or shows an
 * ended page. It then has schedule repost mapPoller 4000 ms later. current and sameTarget drop
 * results once the order, view, signed-in user or merchant changes, and close removes the session
 * and cancels queued poller callbacks.
 */
package id.biz.satset.merchant;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.webkit.WebView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

/** Single-order tracking backed by one map WebView and a self-rescheduling poller. */
public final class TrackingFix {
    /**
     * Weak keys let a finished activity be collected without an explicit close; a session holds
     * its WebView weakly, so it does not keep the key alive. The wrapper serialises access to the
     * map.
     */
    static final Map<Activity, Session> sessions =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Looks up a field declared directly on the target's runtime class, so inherited fields throw
     * NoSuchFieldException; every caller here catches it.
     */
    static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /**
     * Writes a field with the same declared-on-runtime-class lookup as field.
     */
    static void set(Object target, String name, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    /**
     * Matches parameter types exactly, so primitive parameters need double.class rather than
     * Double.class, as tick passes for osm; exceptions thrown by the target arrive wrapped in
     * InvocationTargetException.
     */
    static Object invoke(Object target, String name, Class<?>[] types, Object... args)
            throws Exception {
        Method m = target.getClass().getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(target, args);
    }

    /**
     * Falls back to an empty string when no uid is stored, so sameTarget never gets null from
     * here.
     */
    static String uid(Activity activity) {
        return activity.getSharedPreferences("merchantAccount", Context.MODE_PRIVATE)
                .getString("uid", "");
    }

    /** Accept only finite WGS84 coordinates and reject the common 0,0 placeholder. */
    public static boolean validCoordinates(double latitude, double longitude) {
        // Example: (0, 106.8) passes because only the both-zero pair is rejected, while (91, 10)
        // fails the latitude range and NaN fails the first checks.
        return !Double.isNaN(latitude) && !Double.isNaN(longitude)
                && !Double.isInfinite(latitude) && !Double.isInfinite(longitude)
                && latitude >= -90 && latitude <= 90
                && longitude >= -180 && longitude <= 180
                && (latitude != 0 || longitude != 0);
    }

    /** A tracking map is allowed only after the driver has a usable location fix. */
    public static boolean hasLocation(JSONObject order) {
        // optDouble yields NaN for a missing or non-numeric key, so an order without driverLat or
        // driverLon fails validCoordinates.
        return order != null && validCoordinates(
                order.optDouble("driverLat"), order.optDouble("driverLon"));
    }

    static boolean terminal(String status) {
        // Trimming and upper-casing with the root locale lets " completed " match regardless of
        // device language; null becomes empty, which matches nothing and is not terminal.
        String normalized = status == null ? "" : status.trim().toUpperCase(Locale.ROOT);
        return "COMPLETED".equals(normalized)
                || "DELIVERED".equals(normalized)
                || "SELESAI".equals(normalized)
                || "CANCELLED".equals(normalized)
                || "CANCELED".equals(normalized)
                || "DIBATALKAN".equals(normalized);
    }

    /** 1 ready, 0 waiting for driver coordinates, 2 completed/cancelled/unavailable. */
    public static int state(JSONObject order) {
        // A null or empty order counts as unavailable, and either status field being terminal ends
        // tracking even if the other still looks active.
        if (order == null || order.length() == 0
                || terminal(order.optString("status"))
                || terminal(order.optString("merchantStatus"))) {
            return 2;
        }
        return hasLocation(order) ? 1 : 0;
    }

    /** Returns true only when the session still matches the open order, view, user and merchant. */
    public static boolean sameTarget(String orderId, String openOrderId,
                                     Object trackingView, Object openView,
                                     String sessionUid, String currentUid,
                                     String sessionMerchant, String openMerchant) {
        // orderId, sessionUid and sessionMerchant must be non-null because equals is called on
        // them; views are compared by identity, so a newly created WebView never matches an older
        // session.
        return orderId.equals(openOrderId)
                && trackingView == openView
                && sessionUid.equals(currentUid)
                && sessionMerchant.equals(openMerchant);
    }

    /**
     * Only orders in state 1 get a map; state 0 and state 2 each show their own long toast and
     * return.
     */
    public static void open(Activity activity, JSONObject order) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        int state = state(order);
        if (state != 1) {
            Toast.makeText(activity, state == 2
                    ? "Tracking tidak tersedia: pesanan sudah berakhir."
                    : "Menunggu lokasi GPS driver yang valid.", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // One tracked order at a time: a non-null liveMap means a map is already showing and
            // must be closed first.
            if (field(activity, "liveMap") != null) {
                Toast.makeText(activity, "Tutup peta sebelumnya untuk memilih pesanan lain.",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // Any reflection or mapNative failure below is turned into a retry toast instead of
            // being thrown to the caller.
            invoke(activity, "mapNative", new Class<?>[]{JSONObject.class}, order);
        } catch (Exception ignored) {
            Toast.makeText(activity, "Tracking belum dapat dibuka. Coba lagi.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A session is current only while it is not closed, the activity is alive, and the activity's
     * open order, map view, stored uid and merchant still equal what the session captured; any
     * reflection error counts as not current.
     */
    static boolean current(Activity activity, Session session) {
        try {
            if (session.closed || activity.isFinishing() || activity.isDestroyed()) {
                return false;
            }
            return sameTarget(session.id,
                    (String) field(activity, "liveOrderId"), session.view.get(),
                    field(activity, "liveMap"), session.uid, uid(activity),
                    session.merchant, (String) field(activity, "merchantId"));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Marking the session closed makes current reject a fetch still in flight, and removing
     * callbacks stops any queued poller run.
     */
    public static void close(Activity activity) {
        Session session = sessions.remove(activity);
        if (session != null) session.closed = true;
        try {
            ((Handler) field(activity, "h")).removeCallbacks(
                    (Runnable) field(activity, "mapPoller"));
        } catch (Exception ignored) {
        }
    }

    /**
     * Removing before posting leaves at most one queued poller callback, so repeated calls do not
     * stack polls.
     */
    static void schedule(Activity activity, Session session) {
        if (!current(activity, session)) return;
        try {
            Handler handler = (Handler) field(activity, "h");
            Runnable poller = (Runnable) field(activity, "mapPoller");
            handler.removeCallbacks(poller);
            handler.postDelayed(poller, 4000);
        } catch (Exception ignored) {
        }
    }

    /**
     * Calls FirebaseRest.auth and get by reflection; if the signed-in uid no longer equals the
     * session's, it throws before reading with that other user's token.
     */
    static JSONObject fetch(Activity activity, Session session) throws Exception {
        Class<?> restClass = Class.forName("id.biz.satset.merchant.FirebaseRest");
        Method authMethod = restClass.getDeclaredMethod("auth", Context.class);
        authMethod.setAccessible(true);
        Object auth = authMethod.invoke(null, activity);
        if (!session.uid.equals(field(auth, "uid"))) {
            throw new IllegalStateException("Sesi berubah");
        }
        Method getMethod = restClass.getDeclaredMethod("get", String.class, String.class);
        getMethod.setAccessible(true);
        return (JSONObject) getMethod.invoke(null, "/orders/" + session.id,
                (String) field(auth, "token"));
    }

    /**
     * Checks the open map, replaces a stale session, then starts at most one background fetch per
     * session; busy blocks overlap until the UI-thread callback clears it.
     */
    public static void tick(Activity activity) {
        try {
            WebView trackingView = (WebView) field(activity, "liveMap");
            String orderId = (String) field(activity, "liveOrderId");
            if (trackingView == null || orderId.isEmpty() || activity.isFinishing()
                    || activity.isDestroyed()) {
                close(activity);
                return;
            }
            Session existing = sessions.get(activity);
            // A missing or mismatched session is closed and replaced by one that captures the
            // current view, order, uid and merchant.
            if (existing == null || !sameTarget(existing.id, orderId, existing.view.get(), trackingView,
                    existing.uid, uid(activity), existing.merchant,
                    (String) field(activity, "merchantId"))) {
                close(activity);
                existing = new Session(trackingView, orderId, uid(activity),
                        (String) field(activity, "merchantId"));
                sessions.put(activity, existing);
            }
            if (existing.busy || existing.closed) return;
            existing.busy = true;
            final Session worker = existing;
            new Thread(new Runnable() {
                @Override public void run() {
                    JSONObject fresh = null;
                    try {
                        // Fetch errors leave result null, so the map stays as it is and polling
                        // continues.
                        fresh = fetch(activity, worker);
                    } catch (Exception ignored) {
                    }
                    final JSONObject result = fresh;
                    activity.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            // Cleared before the current check so the flag resets even when the
                            // result is discarded.
                            worker.busy = false;
                            if (!current(activity, worker)) return;
                            if (result != null) {
                                int state = state(result);
                                if (state == 2) {
                                    // An ended order stops polling and clears liveOrderId, so a
                                    // later tick sees an empty id and closes; the map is replaced
                                    // by a static ended page.
                                    close(activity);
                                    try {
                                        set(activity, "liveOrderId", "");
                                        worker.view.get().loadDataWithBaseURL(null,
                                                "<html><meta name='viewport' content='width=device-width,initial-scale=1'><body style='font-family:sans-serif;padding:24px'><h3>Tracking berakhir</h3><p>Pesanan selesai, dibatalkan, atau sudah tidak tersedia.</p><p>Tutup peta untuk kembali ke pesanan.</p></body></html>",
                                                "text/html", "UTF-8", null);
                                    } catch (Exception ignored) {
                                    }
                                    return;
                                }
                                if (state == 1) {
                                    try {
                                        // osm turns the new driver coordinates into a string that
                                        // VectorMaps.showUrl loads into the session's WebView;
                                        // failures leave the previous map showing.
                                        String map = (String) invoke(activity, "osm",
                                                new Class<?>[]{double.class, double.class},
                                                result.optDouble("driverLat"),
                                                result.optDouble("driverLon"));
                                        Method show = Class.forName(
                                                "id.biz.satset.maps.VectorMaps").getMethod(
                                                "showUrl", WebView.class, String.class);
                                        show.invoke(null, worker.view.get(), map);
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                            // Reached for ready, waiting (state 0) and failed fetches alike;
                            // schedule itself stops once the session is no longer current.
                            schedule(activity, worker);
                        }
                    });
                }
            }, "merchant-tracking-once").start();
        } catch (Exception ignored) {
            // Any setup failure, such as a null liveOrderId throwing on isEmpty, ends tracking.
            close(activity);
        }
    }

    /**
     * Records the target a tracking run began with for sameTarget to compare; busy marks a fetch
     * in flight, and closed makes current reject it.
     */
    static final class Session {
        final WeakReference<WebView> view;
        final String id;
        final String uid;
        final String merchant;
        boolean busy;
        boolean closed;

        Session(WebView view, String id, String uid, String merchant) {
            this.view = new WeakReference<>(view); this.id = id; this.uid = uid; this.merchant = merchant;
        }
    }
}
