/*
 * Reflection helpers for the merchant screen and polling service: they load orders, write order
 * and store status, and drive the service's poll. loadOrders, writeOrder and toggleStore each
 * capture the signed-in uid and merchant id, do network work on a new thread, then hop back with
 * runOnUiThread and re-check with same() before touching the activity. Reads and polls are
 * throttled per host by a Gate, and writes are de-duplicated through the shared writes set. Every
 * write reads the record first, validates it, then PUTs the merged object with the read's etag.
 */
package id.biz.satset.merchant;

import android.app.Activity;
import android.app.Service;
import android.os.Handler;
import android.os.SystemClock;
import android.webkit.WebView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONObject;

/** Pembantu berbasis refleksi untuk memuat pesanan, menulis status pesanan/toko, dan polling layanan Merchant. */
public final class PriorityFix {
    /**
     * Gate per activity or service; weak keys let an entry go once its host is collected, so hosts
     * need no cleanup call.
     */
    private static final Map<Object, Gate> gates =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Keys of writes in flight, "merchant:orderId" or "store:merchant"; a failed add means the
     * same write is already running.
     */
    static final Set<String> writes = Collections.synchronizedSet(new HashSet<>());

    /** Satu permintaan berjalan per host; jeda bertambah eksponensial setelah gagal. */
    static final class Gate {
        /**
         * render remembers that some caller forced a refresh, even one rejected while busy, so the
         * running request later reports it.
         */
        boolean busy, render;
        volatile boolean failed;
        int failures; long next;
        synchronized boolean start(long now, boolean force) {
            render |= force;
            // A forced start skips the backoff wait but never overlaps a running request.
            if (busy || (!force && now < next)) return false;
            busy = true;
            return true;
        }
        synchronized void finish(long now, boolean ok) {
            busy = false;
            // On failure the delay doubles from 5 s and caps at 60 s: failures 1, 2, 3, 4 give
            // 5000, 10000, 20000, 40000 ms, and 5 gives 80000 capped to 60000. Success resets next
            // to 0, so the next start is allowed at once.
            failures = ok ? 0 : Math.min(5, failures + 1);
            next = ok ? 0 : now + Math.min(60000L, 5000L * (1L << (failures - 1)));
        }
        synchronized boolean render() {
            // Read-and-clear, so each forced refresh is reported to exactly one completion.
            boolean value = render; render = false; return value;
        }
    }

    private static Gate gate(Object host) {
        // Locks on the synchronized map itself, the lock it uses internally, so get-then-put is
        // atomic and two threads cannot create different Gates for one host.
        synchronized (gates) {
            Gate gate = gates.get(host);
            if (gate == null) { gate = new Gate(); gates.put(host, gate); }
            return gate;
        }
    }

    private static Object field(Object host, String name) throws Exception {
        // getDeclaredField only looks at the runtime class, not superclasses, so the named field
        // must be declared on the concrete host class.
        Field field = host.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(host);
    }

    static void set(Object host, String name, Object value) throws Exception {
        Field field = host.getClass().getDeclaredField(name);
        field.setAccessible(true); field.set(host, value);
    }

    static Object invoke(Object host, String name, Class<?>[] sig, Object... args)
            throws Exception {
        // Like field(), the method must be declared on the concrete class with exactly this
        // parameter list, primitives included.
        Method method = host.getClass().getDeclaredMethod(name, sig);
        method.setAccessible(true);
        return method.invoke(host, args);
    }

    static void notice(Activity activity, String message) {
        if (!activity.isFinishing() && !activity.isDestroyed())
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    static String message(Exception error) {
        Throwable cause = error;
        // Unwraps reflection wrappers so an exception thrown inside an invoked method is judged by
        // its real cause.
        while (cause instanceof InvocationTargetException && cause.getCause() != null)
            cause = cause.getCause();
        // Only IllegalStateException messages reach the user; the messages thrown in this file are
        // written for display. Anything else becomes the generic connection text.
        if (cause instanceof IllegalStateException && cause.getMessage() != null)
            return cause.getMessage();
        return "Koneksi gagal. Data belum terkonfirmasi. Periksa internet lalu coba lagi.";
    }

    static boolean same(Activity activity, String merchant, String owner) {
        // True only while the activity is alive, the stored uid still equals the uid captured at
        // request start, and the merchant id is unchanged; this guards against applying results
        // after logout or account switch.
        return !activity.isFinishing() && !activity.isDestroyed()
                && owner.equals(activity.getSharedPreferences("merchantAccount", Activity.MODE_PRIVATE)
                .getString("uid", ""))
                && merchant.equals(merchantId(activity));
    }

    private static String merchantId(Object activity) {
        // Any reflection failure yields "", which callers treat as no merchant selected.
        try { return (String) field(activity, "merchantId"); }
        catch (Exception error) { return ""; }
    }

    public static void loadOrders(Activity activity, boolean force) {
        String merchant = merchantId(activity);
        // Nothing to load without a merchant or a live activity; returns before touching the Gate,
        // so no backoff is recorded.
        if (merchant.isEmpty() || activity.isFinishing() || activity.isDestroyed()) return;
        Gate gate = gate(activity);
        // Rejected while a load runs or during backoff unless forced; a forced call still marks
        // render.
        if (!gate.start(SystemClock.elapsedRealtime(), force)) return;
        new Thread(() -> {
            boolean ok = false;
            try {
                FirebaseRest.Auth auth = SessionFix.auth(activity);
                String owner = auth.uid;
                JSONObject response = FirebaseRest.get(
                        MerchantBandwidth.orders(merchant), auth.token);
                // Drops the response if the session changed during the fetch. Returning here
                // leaves ok false, so finish counts it as a failure and applies backoff.
                if (!same(activity, merchant, owner)) return;
                ArrayList<JSONObject> rows = (ArrayList<JSONObject>) invoke(activity,
                        "merchantOrders", new Class[]{JSONObject.class}, response);
                // Revenue sums FollowupFix.productTotal over rows whose status passes
                // terminalDone; cancelled counts only rows whose status is exactly "CANCELLED".
                long revenue = 0; int completed = 0, cancelled = 0;
                for (JSONObject row : rows) {
                    String status = row.optString("status");
                    if (terminalDone(status)) {
                        completed++; revenue += FollowupFix.productTotal(row);
                    }
                    if ("CANCELLED".equals(status)) cancelled++;
                }
                // Read on the worker thread so the flag is consumed once per request, before the
                // UI runnable runs.
                boolean render = gate.render();
                long finalRevenue = revenue; int finalCompleted = completed,
                        finalCancelled = cancelled;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            // Re-checked on the UI thread because the session may change between
                            // posting and running.
                            if (!same(activity, merchant, owner)) return;
                            set(activity, "auth", auth);
                            set(activity, "orderCache", response);
                            // Arguments are revenue, completed count, total row count, cancelled
                            // count, the rows, and whether a forced refresh asked for rendering.
                            invoke(activity, "ordersLoaded",
                                    new Class[]{long.class, int.class, int.class, int.class,
                                            ArrayList.class, boolean.class},
                                    finalRevenue, finalCompleted, rows.size(),
                                    finalCancelled, rows, render);
                        } catch (Exception error) { notice(activity, message(error)); }
                    }
                });
                // Set after posting, so an error inside the UI runnable only shows a notice and
                // does not affect backoff.
                ok = true;
            } catch (Exception error) {
                // Consumes the render flag on failure too, so a later successful load does not
                // re-render for a stale force.
                boolean render = gate.render();
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            // Errors from the failure callback are ignored so the notice below is
                            // still shown.
                            invoke(activity, "ordersFailed",
                                    new Class[]{boolean.class}, render);
                        } catch (Exception ignored) {}
                        notice(activity, message(error));
                    }
                });
            } finally { gate.finish(SystemClock.elapsedRealtime(), ok); }
        }, "merchant-poll-once").start();
    }

    public static void openNotifications(Activity activity) {
        // Captured on the calling thread so the check below compares against the account active
        // when the user asked.
        String owner = activity.getSharedPreferences("merchantAccount",
                Activity.MODE_PRIVATE).getString("uid", "");
        new Thread(new Runnable() {
            public void run() {
                try {
                    FirebaseRest.Auth auth = SessionFix.auth(activity);
                    if (!owner.equals(auth.uid)) throw new IllegalStateException(
                            "Akun berubah. Permintaan dibatalkan.");
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // Checked again on the UI thread after the auth round trip; a switched
                            // account or closed screen drops the open.
                            if (!owner.equals(activity.getSharedPreferences("merchantAccount",
                                    Activity.MODE_PRIVATE).getString("uid", ""))
                                    || activity.isFinishing() || activity.isDestroyed()) return;
                            try {
                                // Loaded by name and invoked as a static open(Activity, String),
                                // receiving the freshly obtained token.
                                Class.forName("id.biz.satset.merchant.MerchantAdminNotifications")
                                        .getMethod("open", Activity.class, String.class)
                                        .invoke(null, activity, auth.token);
                            } catch (Exception error) { notice(activity, message(error)); }
                        }
                    });
                } catch (Exception error) {
                    activity.runOnUiThread(() -> notice(activity, message(error)));
                }
            }
        }, "merchant-notification-auth").start();
    }

    public static void serviceStart(Service service) {
        try {
            // Posts the service's poll runnable immediately; serviceTick is then expected to
            // reschedule it. Any failure is swallowed, leaving the service without a poll.
            SessionFix.initialize(service);
            ((Handler) field(service, "h")).post((Runnable) field(service, "poll"));
        } catch (Exception ignored) {}
    }

    public static void serviceTick(Service service) {
        Gate gate = gate(service);
        try {
            // At most one check per service at a time, and none during backoff; ticks never force.
            if (!merchantId(service).isEmpty()
                    && gate.start(SystemClock.elapsedRealtime(), false)) {
                new Thread(() -> {
                    boolean ok = false;
                    try {
                        FirebaseRest.Auth auth = SessionFix.auth(service);
                        set(service, "auth", auth);
                        // check is expected to call serviceFailure or serviceSuccess while it
                        // runs; the flag read afterwards decides the backoff.
                        invoke(service, "check", new Class[0]);
                        // failed stays set until serviceSuccess runs, so one reported failure
                        // keeps counting until a success clears it.
                        ok = !gate.failed;
                    } catch (Exception ignored) {} finally {
                        gate.finish(SystemClock.elapsedRealtime(), ok);
                    }
                }, "merchant-service-once").start();
            }
            ((Handler) field(service, "h")).postDelayed((Runnable) field(service, "poll"), 6000);
        } catch (Exception ignored) {}
    }

    /**
     * Volatile flag written from the check's thread and read by the tick worker after check
     * returns.
     */
    public static void serviceFailure(Service service) { gate(service).failed = true; }
    public static void serviceSuccess(Service service) { gate(service).failed = false; }

    static boolean terminalDone(String status) {
        // Exact, case-sensitive matches; pass status through normalized() first when casing may
        // vary.
        return "COMPLETED".equals(status) || "DELIVERED".equals(status) || "SELESAI".equals(status);
    }

    static boolean terminalCancel(String status) {
        return "CANCELLED".equals(status) || "CANCELED".equals(status)
                || "DIBATALKAN".equals(status);
    }

    static String normalized(String status) {
        // Locale.ROOT keeps upper-casing independent of the device locale; null becomes "" so
        // callers need no null check.
        return status == null ? "" : status.toUpperCase(Locale.ROOT);
    }

    static int rank(String status) {
        String[] values = {"SEARCHING", "MERCHANT_ACCEPTED", "PREPARING", "READY",
                "PICKED_UP", "ON_TRIP", "COMPLETED"};
        // Position in the delivery progression, e.g. READY is 3 and PICKED_UP is 4; unknown or
        // lowercase values give -1.
        for (int i = 0; i < values.length; i++) if (values[i].equals(status)) return i;
        return -1;
    }

    static JSONObject merged(JSONObject base, JSONObject patch) throws Exception {
        // Round-trips through a string so the caller's base object is never mutated; patch keys
        // then replace top-level values.
        JSONObject target = new JSONObject(base.toString());
        Iterator<String> keys = patch.keys();
        while (keys.hasNext()) {
            String key = keys.next(); target.put(key, patch.opt(key));
        }
        return target;
    }

    static JSONObject conditionalOrder(String orderId, JSONObject patch, String merchant,
            String owner) throws Exception {
        // Blocks ids that could change the request path, such as "a/b" or "a?x", so the write
        // always targets a single child of /orders.
        if (orderId.isEmpty() || orderId.contains("/") || orderId.contains("?"))
            throw new IllegalStateException("ID pesanan tidak valid.");
        String path = "/orders/" + orderId;
        SessionFix.Response current = SessionFix.database("GET", path, null, null, true, owner);
        JSONObject order = SessionFix.object(current.body);
        // Validation runs against the freshly read server copy, not the possibly stale row shown
        // on screen.
        validateOrder(order, patch, merchant, owner);
        // Without an etag the write is refused, never sent blind.
        if (current.etag == null || current.etag.isEmpty())
            throw new IllegalStateException(
                    "Server belum memberi verifikasi versi data. Status tidak diubah.");
        // Sends the whole merged order with the etag obtained from the GET, so the PUT is tied to
        // the version that was validated.
        SessionFix.Response saved = SessionFix.database("PUT", path,
                merged(order, patch).toString(), current.etag, false, owner);
        // Called only after the PUT returns; a failed write skips it.
        MerchantBandwidth.invalidate();
        return SessionFix.object(saved.body);
    }

    public static void updateStatus(Activity activity, JSONObject row, String requested) {
        try {
            // merchantReady is true from READY onward: "PREPARING" (rank 2) gives false and
            // "READY" (rank 3) gives true. An unknown status ranks -1 and gives false.
            JSONObject patch = new JSONObject().put("merchantStatus", requested)
                    .put("merchantReady", rank(requested) >= rank("READY"))
                    .put("merchantStatusUpdatedAt", System.currentTimeMillis());
            // The shared status field changes only from PICKED_UP onward, e.g. ON_TRIP (rank 5);
            // earlier stages touch merchant fields only.
            if (rank(requested) >= rank("PICKED_UP")) patch.put("status", requested);
            if ("COMPLETED".equals(requested)) patch.put("completedAt", System.currentTimeMillis());
            // optString yields "" for a row without _id, which conditionalOrder rejects with a
            // visible message.
            writeOrder(activity, row.optString("_id"), patch, "Status diperbarui");
        } catch (Exception error) { notice(activity, message(error)); }
    }

    public static void writeOrder(Activity activity, String orderId, JSONObject patch,
            String successText) {
        String merchant = merchantId(activity), key = merchant + ":" + orderId;
        // A second tap on the same order while its write runs only shows a notice.
        if (!writes.add(key)) { notice(activity, "Perubahan pesanan sedang diproses."); return; }
        String owner = activity.getSharedPreferences("merchantAccount", Activity.MODE_PRIVATE)
                .getString("uid", "");
        new Thread(new Runnable() {
            public void run() {
                String result = successText;
                try {
                    if (!owner.equals(SessionFix.auth(activity).uid)) throw new IllegalStateException(
                            "Akun berubah. Permintaan dibatalkan.");
                    conditionalOrder(orderId, patch, merchant, owner);
                } catch (Exception error) { result = message(error); }
                finally { writes.remove(key); }
                String finalResult = result;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // An empty owner skips the session check but still requires a live
                        // activity below.
                        if (!owner.isEmpty() && !same(activity, merchant, owner)) return;
                        if (activity.isFinishing() || activity.isDestroyed()) return;
                        notice(activity, finalResult);
                        // Forces a reload so the list reflects the server's copy even when the
                        // write failed.
                        loadOrders(activity, true);
                    }
                });
            }
        }, "merchant-order-write").start();
    }

    static void script(Activity activity, String code) {
        try {
            Class<?> ui = Class.forName("id.biz.satset.merchant.StoryboardUI");
            Field ownerField = ui.getDeclaredField("owner"),
                    webField = ui.getDeclaredField("web");
            ownerField.setAccessible(true); webField.setAccessible(true);
            // Runs script only when this activity is StoryboardUI's current owner and the WebView
            // shows storyboard.html; any failure is ignored.
            if (ownerField.get(null) != activity || activity.isFinishing()
                    || activity.isDestroyed()) return;
            WebView web = (WebView) webField.get(null);
            if (web != null && web.getUrl() != null && web.getUrl().endsWith("storyboard.html"))
                web.evaluateJavascript(code, null);
        } catch (Exception ignored) {}
    }

    static JSONObject conditionalStore(String merchant, String owner, boolean open)
            throws Exception {
        String path = "/merchants/" + merchant;
        SessionFix.Response current = SessionFix.database("GET", path, null, null, true, owner);
        JSONObject store = SessionFix.object(current.body);
        // Refuses a missing store, one owned by another uid, one flagged adminDisabled, or one
        // whose ProfileRest122.state is not READY.
        if (store.length() == 0 || !owner.equals(store.optString("ownerUid"))
                || store.optBoolean("adminDisabled", false)
                || !"READY".equals(ProfileRest122.state(store)))
            throw new IllegalStateException("Toko tidak tersedia atau akses akun dibatasi Admin.");
        if (current.etag == null || current.etag.isEmpty())
            throw new IllegalStateException("Status toko belum dapat diverifikasi.");
        // Writes both open and isOpen with the same value so readers of either key agree.
        JSONObject patch = new JSONObject().put("open", open).put("isOpen", open)
                .put("updatedAt", System.currentTimeMillis());
        SessionFix.Response saved = SessionFix.database("PUT", path,
                merged(store, patch).toString(), current.etag, false, owner);
        JSONObject updated = SessionFix.object(saved.body);
        // The response must echo the requested open value; otherwise the change is reported as
        // unconfirmed.
        if (!updated.has("open") || updated.optBoolean("open") != open)
            throw new IllegalStateException("Status toko belum terkonfirmasi. Sinkronkan data.");
        MerchantBandwidth.invalidate();
        return updated;
    }

    public static void toggleStore(Activity activity) {
        final boolean desired;
        // The target is the negation of the activity's current open field; failure to read it
        // aborts before anything is marked pending.
        try { desired = !(boolean) field(activity, "open"); }
        catch (Exception error) { notice(activity, message(error)); return; }
        String merchant = merchantId(activity), key = "store:" + merchant;
        // An empty merchant id is reported with the same in-progress notice as a duplicate toggle.
        if (merchant.isEmpty() || !writes.add(key)) {
            notice(activity, "Status toko sedang diproses."); return;
        }
        // Shows the pending state before the thread starts; the UI runnable always clears it,
        // whatever the outcome.
        script(activity, "window.storeStatusPending(true)");
        String owner = activity.getSharedPreferences("merchantAccount", Activity.MODE_PRIVATE)
                .getString("uid", "");
        new Thread(new Runnable() {
            public void run() {
                boolean ok = false; String result = "";
                try {
                    if (!owner.equals(SessionFix.auth(activity).uid))
                        throw new IllegalStateException("Akun berubah. Permintaan dibatalkan.");
                    conditionalStore(merchant, owner, desired);
                    ok = true;
                } catch (Exception error) { result = message(error); }
                finally { writes.remove(key); }
                boolean finalOk = ok; String finalResult = result;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        script(activity, "window.storeStatusPending(false)");
                        if (!same(activity, merchant, owner)) {
                            notice(activity, "Sesi toko berubah. Masuk kembali bila diperlukan.");
                            return;
                        }
                        if (finalOk) {
                            try {
                                set(activity, "open", desired);
                                Class<?> ui = Class.forName("id.biz.satset.merchant.StoryboardUI");
                                Method send = ui.getDeclaredMethod("send");
                                send.setAccessible(true); send.invoke(null);
                                notice(activity, desired ? "Toko dibuka di server"
                                        : "Toko ditutup di server");
                            } catch (Exception error) {
                                // The server write already succeeded here; only refreshing the
                                // view failed, hence a different notice.
                                notice(activity, "Status tersimpan. Sinkronkan untuk memuat tampilan terbaru.");
                            }
                        } else {
                            notice(activity, finalResult);
                            // JSONObject.quote turns the message into a valid quoted script
                            // string, so quotes or newlines in it cannot break the call.
                            script(activity,
                                    "window.storeStatusFailed(" + JSONObject.quote(finalResult) + ")");
                        }
                    }
                });
            }
        }, "merchant-store-write").start();
    }

    static void validateOrder(JSONObject order, JSONObject patch, String merchant, String owner) {
        try {
            // MerchantSync.merge receives the server order, the patch and the merchant id;
            // anything it throws is passed on unchanged, so an IllegalStateException keeps its
            // message for message().
            MerchantSync.merge(order, patch, merchant);
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    /** Meneruskan exception apa pun tanpa membungkus atau mendeklarasikannya. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so checked exceptions pass through undeclared; the return
        // type lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}
