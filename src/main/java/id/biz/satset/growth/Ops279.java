/*
 * Watches a merchant shop's order list, beeps while newly placed orders stay unacknowledged, and
 * posts a one-time notification when an order in preparation passes its estimated ready time. feed
 * copies the orders and, on the main thread, rebuilds the active map of pending order keys, then
 * start runs a self-rescheduling loop that calls beep until that map empties, the feed goes stale
 * or alerts are switched off. Bridge exposes methods to page JavaScript for settings,
 * acknowledgement, order observation, asset pages in a full-screen dialog, printing and network
 * calls whose answers return through window.receive279. The alert state changes inside runnables
 * posted to mainHandler.
 */
package id.biz.satset.growth;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Ops279 {
    /**
     * Two worker threads run Bridge.call requests off the UI thread, so at most two requests are
     * in flight and further ones queue.
     */
    static final ExecutorService NETWORK = Executors.newFixedThreadPool(2);
    static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Weak keys let a view be collected once nothing else holds it, while the entry stops the
     * interface from being added twice to the same view.
     */
    static final Map<WebView, Boolean> attached = new WeakHashMap<>();
    /**
     * Keys are "shopId:orderId" for placed, unacknowledged orders, mapped to the feed time they
     * were last seen; a non-empty map is what keeps the beep loop alive.
     */
    static final Map<String, Long> active = new HashMap<>();
    static String currentShop = "";
    /**
     * Time of the latest feed; the loop stops once this is more than 90 s old.
     */
    static long fresh = 0;
    /**
     * Guards against a second beep loop being posted while one is already rescheduling itself.
     */
    static boolean running = false;
    static ToneGenerator tone = null;
    /**
     * Application context saved by feed so the loop can reach preferences and audio without
     * holding an activity.
     */
    static Context app = null;

    /**
     * Holds the "enabled" and "lateEnabled" switches plus per-order "ack:" and "late:" flags.
     */
    static SharedPreferences prefs(Context context) { return context.getSharedPreferences("merchantAlerts279", Context.MODE_PRIVATE); }

    public static void attach(WebView view) {
        Activity activity = Hub.activity(view.getContext());
        if (activity == null || attached.containsKey(view)) return;
        attached.put(view, true);
        // A bridge attached here has no dialog, so its close does nothing.
        view.addJavascriptInterface(new Bridge(activity, view, null), "Ops279");
    }

    public static void feed(Context context, JSONObject orders, String shopId) {
        if (shopId == null || shopId.isEmpty() || orders == null) return;
        Context appContext = context.getApplicationContext();
        // Reparsing the text gives the posted runnable its own object, so later edits to the
        // caller's JSON cannot reach it; unparsable input drops the whole feed.
        JSONObject copy; try { copy = new JSONObject(orders.toString()); } catch (Exception e) { return; }
        mainHandler.post(() -> {
            app = appContext;
            // Switching shops discards pending keys of the previous shop so its orders stop the
            // beeping.
            if (!currentShop.equals(shopId)) { active.clear(); currentShop = shopId; }
            fresh = System.currentTimeMillis();
            Set<String> observed = new HashSet<>();
            SharedPreferences p = prefs(appContext);
            Iterator<String> keys = copy.keys();
            while (keys.hasNext()) {
                String id = keys.next();
                JSONObject order = copy.optJSONObject(id);
                // The owner is merchantUid, else merchantId, else shopId itself, so an order
                // carrying neither field counts as this shop's.
                if (order == null || !order.optString("merchantUid", order.optString("merchantId", shopId)).equals(shopId)) continue;
                String status = order.optString("status").toUpperCase(Locale.ROOT);
                String group = order.optString("_group");
                String merchant = order.optString("merchantStatus", "").toUpperCase(Locale.ROOT);
                // The pattern matches anywhere in the status, so values such as "CANCELLED" or
                // "COMPLETED" both skip the order.
                if (status.matches(".*(CANCEL|REJECT|EXPIRE|COMPLET|FINISH).*")) continue;
                // Without a group, an order counts as placed when its merchant status is empty,
                // SEARCHING or NEW and it shows no pickup; for example merchantStatus "NEW" with
                // pickedUp false and no pickedUpAt qualifies.
                boolean placed = group.equals("new") || (group.isEmpty()
                    && Arrays.asList("", "SEARCHING", "NEW").contains(merchant) && !order.optBoolean("pickedUp", false) && !order.has("pickedUpAt"));
                String key = shopId + ":" + id;
                boolean seen = p.getBoolean("ack:" + key, false);
                // Acknowledged orders never enter the map, so they cannot restart the beeping.
                if (placed && !seen) { observed.add(key); active.put(key, fresh); }
                long readyAt = order.optLong("readyEstimatedAt275");
                boolean progress = group.equals("process") || (group.isEmpty() && Arrays.asList("MERCHANT_ACCEPTED", "PREPARING").contains(merchant));
                // Notify once per order and estimate when preparation runs past the estimated ready time
                if (progress && readyAt > 0 && readyAt < fresh && !order.has("pickedUpAt") && p.getBoolean("lateEnabled", true)) {
                    // The flag includes readyAt, so a revised estimate that is passed again
                    // produces one more notification.
                    String late = "late:" + key + ":" + readyAt;
                    if (!p.getBoolean(late, false)) { p.edit().putBoolean(late, true).apply(); lateNotification(appContext, id); }
                }
            }
            // Keys not seen as pending in this feed are dropped, whether the order finished, was
            // acknowledged or vanished from the list.
            active.keySet().retainAll(observed);
            start();
        });
    }

    static void start() {
        // Needs a context from an earlier feed and at least one pending order; a call while the
        // loop runs is a no-op.
        if (running || active.isEmpty() || app == null) return;
        running = true;
        // Beep every 20 s while unacknowledged orders exist and the feed is no older than 90 s
        mainHandler.post(new Runnable() { @Override public void run() {
            if (app == null || active.isEmpty() || System.currentTimeMillis() - fresh > 90_000 || !prefs(app).getBoolean("enabled", true)) {
                // Clearing running lets the next feed start a fresh loop; releasing frees the tone
                // generator between loops.
                running = false; release(); return;
            }
            beep(app); mainHandler.postDelayed(this, 20_000);
        }});
    }

    static void release() { if (tone != null) { tone.release(); tone = null; } }

    static void beep(Context context) {
        try {
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Stays silent unless the ringer is normal and Do Not Disturb lets all interruptions
            // through.
            if (audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL || notifications.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL) return;
            // The generator is created lazily at volume 65 on ToneGenerator's 0 to 100 scale and
            // reused for later beeps; any failure releases it so the next beep builds a new one.
            if (tone == null) tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 65);
            tone.startTone(ToneGenerator.TONE_PROP_BEEP2, 800);
        } catch (Exception e) { release(); }
    }

    static void lateNotification(Context context, String order) {
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Recreating a channel with an existing id does not duplicate it, so repeating this on
            // each call is harmless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager.createNotificationChannel(new NotificationChannel("merchant_late279", "Pesanan melewati estimasi", NotificationManager.IMPORTANCE_HIGH));
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // With no launch intent for the package, no notification is posted.
            if (intent == null) return; intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent open = PendingIntent.getActivity(context, 279, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(context, "merchant_late279") : new Notification.Builder(context);
            // Only the last eight characters of the id are shown: "abc123456789" becomes
            // "#23456789".
            builder.setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("Pesanan melewati estimasi")
                .setContentText("#" + order.substring(Math.max(0, order.length() - 8)) + " belum siap. Periksa antrean dapur.")
                .setContentIntent(open).setAutoCancel(true);
            // The id comes from the order's hash, so a second late notice for the same order
            // replaces the first.
            manager.notify(("late279:" + order).hashCode(), builder.build());
        } catch (Exception ignored) {}
    }

    static void show(Activity activity, String page) {
        Dialog dialog = new Dialog(activity);
        WebView view = new WebView(activity);
        Bridge bridge = new Bridge(activity, view, dialog);
        view.getSettings().setJavaScriptEnabled(true);
        view.getSettings().setAllowFileAccess(true); view.getSettings().setAllowFileAccessFromFileURLs(false); view.getSettings().setAllowUniversalAccessFromFileURLs(false);
        view.addJavascriptInterface(bridge, "Ops279");
        // Returning true cancels navigation, so only the ops279 asset page, with or without its
        // query, may load in this view.
        view.setWebViewClient(new WebViewClient() { @Override public boolean shouldOverrideUrlLoading(WebView v, String u) { return !u.startsWith("file:///android_asset/ops279.html"); } });
        // Marking the bridge closed makes send drop replies that arrive after dismissal, before
        // the WebView is destroyed.
        dialog.setContentView(view); dialog.setOnDismissListener(d -> { bridge.closed = true; view.destroy(); }); dialog.show();
        // The window is sized after show so the dialog fills the screen.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); dialog.getWindow().setStatusBarColor(0xffcf0033);
        view.loadUrl("file:///android_asset/ops279.html?page=" + page);
    }

    public static class Bridge {
        final Activity activity; final WebView webView; final Dialog dialog; volatile boolean closed;
        Bridge(Activity activity, WebView webView, Dialog dialog) { this.activity = activity; this.webView = webView; this.dialog = dialog; }

        @JavascriptInterface public String settings() {
            // Both switches default to true; if building the JSON fails the page receives "{}".
            try { return new JSONObject().put("enabled", Ops279.prefs(activity).getBoolean("enabled", true)).put("lateEnabled", Ops279.prefs(activity).getBoolean("lateEnabled", true)).toString(); } catch (Exception e) { return "{}"; }
        }

        @JavascriptInterface public void settingsSave(boolean enabled, boolean lateEnabled) {
            Ops279.prefs(activity).edit().putBoolean("enabled", enabled).putBoolean("lateEnabled", lateEnabled).apply();
            // Disabling clears pending orders and silences at once; they come back on the next
            // feed if still unacknowledged, and enabling restarts the loop when orders are
            // pending.
            mainHandler.post(() -> { if (!enabled) { active.clear(); release(); } else start(); });
        }

        // The test beep's generator is released after it plays unless the beep loop still uses it.
        @JavascriptInterface public void testSound() { mainHandler.post(() -> beep(activity)); mainHandler.postDelayed(() -> { if (!running) release(); }, 1000); }
        @JavascriptInterface public void acknowledge(String shopId, String orderId) {
            // Ids over 180 characters or null are ignored, bounding the preference key.
            if (shopId == null || orderId == null || shopId.length() > 180 || orderId.length() > 180) return;
            Ops279.prefs(activity).edit().putBoolean("ack:" + shopId + ":" + orderId, true).apply();
            // The persisted flag keeps later feeds from re-adding the order; the map entry is
            // removed now so the beeping can stop before the next feed.
            mainHandler.post(() -> { active.remove(shopId + ":" + orderId); if (active.isEmpty()) release(); });
        }
        @JavascriptInterface public void observe(String shopId, String json) {
            // Only merchant accounts feed the alert state.
            if (!Hub.role(activity).equals("merchant")) return;
            try {
                JSONArray array = new JSONArray(json); JSONObject object = new JSONObject();
                // Orders are keyed by "_id", else "id"; orders lacking both share the empty key
                // and overwrite each other, and malformed JSON is ignored.
                for (int i = 0; i < array.length(); i++) { JSONObject order = array.optJSONObject(i); if (order != null) object.put(order.optString("_id", order.optString("id")), order); }
                Ops279.feed(activity, object, shopId);
            } catch (Exception ignored) {}
        }
        /**
         * Only the loyalty and handover pages can be opened.
         */
        @JavascriptInterface public void open(String page) { if (!Arrays.asList("loyalty", "handover").contains(page)) return; activity.runOnUiThread(() -> show(activity, page)); }
        @JavascriptInterface public void close() { activity.runOnUiThread(() -> { if (dialog != null) dialog.dismiss(); }); }
        /**
         * A print failure is reported to the page under the call id "print".
         */
        @JavascriptInterface public void print() { activity.runOnUiThread(() -> { try { PrintManagerCompat.print(activity, webView); } catch (Exception e) { send("print", null, "Pencetakan belum tersedia."); } }); }
        /**
         * Runs on NETWORK and always answers through send with either a result or an error
         * message. For example a merchant calling "handover" with mid "shop_1" and method "PATCH"
         * requests merchantToolsV275/shop_1/handover with PATCH.
         */
        @JavascriptInterface public void call(String callId, String action, String payload) {
            NETWORK.execute(() -> {
                Object result = null; String error = null;
                try {
                    String role = Hub.role(activity); JSONObject body = new JSONObject(payload);
                    if (action.equals("init")) { Object merchantId = Hub.field(activity, "merchantId"); result = new JSONObject().put("role", role).put("merchantId", merchantId == null ? "" : merchantId.toString()); }
                    else if (role.equals("merchant") && action.equals("me")) result = Hub.request(activity, role, "merchantToolsV275/me", "GET", null);
                    else if (role.equals("merchant") && Arrays.asList("loyalty", "handover", "label").contains(action)) {
                        // The shop id must be 1 to 180 letters, digits, underscores or hyphens
                        // before it becomes part of the request path.
                        String mid = body.optString("mid"); if (!mid.matches("[A-Za-z0-9_-]{1,180}")) throw new Exception("Toko belum dipilih.");
                        String method = body.optString("method", "GET"); if (!Arrays.asList("GET", "PATCH").contains(method)) throw new Exception("Tindakan tidak valid.");
                        result = Hub.request(activity, role, "merchantToolsV275/" + mid + "/" + action, method, body);
                    } else if (role.equals("customer") && Arrays.asList("loyalty", "loyaltyClaim").contains(action))
                        result = Hub.request(activity, role, "customerMerchantV277/" + action, action.equals("loyalty") ? "GET" : "PATCH", body);
                    else throw new Exception("Akses fitur tidak sesuai akun.");
                } catch (Throwable t) { error = (t.getMessage() == null ? "Permintaan belum berhasil." : t.getMessage()); }
                send(callId, result, error);
            });
        }
        void send(String callId, Object result, String error) {
            activity.runOnUiThread(() -> {
                if (closed || activity.isFinishing()) return;
                // Call id and error are quoted as JavaScript strings, while the result is inserted
                // as raw JSON text and a missing value becomes null.
                try { webView.evaluateJavascript("window.receive279(" + JSONObject.quote(callId) + "," + (result == null ? "null" : result.toString()) + "," + (error == null ? "null" : JSONObject.quote(error)) + ")", null); } catch (Exception ignored) {}
            });
        }
    }

    static class PrintManagerCompat {
        static void print(Activity activity, WebView view) {
            PrintManager manager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
            // PrintAttributes.MediaSize takes thousandths of an inch, so 3150 by 3937 matches the
            // 80 by 100 mm label.
            manager.print("SatSet-Label-Kemasan", view.createPrintDocumentAdapter("SatSet-Label-Kemasan"),
                new PrintAttributes.Builder().setMediaSize(new PrintAttributes.MediaSize("SATSET_LABEL", "Label 80 \u00d7 100 mm", 3150, 3937))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build());
        }
    }
}
