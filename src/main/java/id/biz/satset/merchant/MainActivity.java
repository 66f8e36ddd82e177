/*
 * Builds the merchant's main screen. onCreate reads the saved account and shows a native summary
 * view. With no account it goes to the welcome page; otherwise it refreshes the token on a worker
 * thread, then starts remote config, admin notifications and the store restore. Restore122 answers
 * through the host callbacks: a ready store gets the home page, its orders, notifications and the
 * order service, and a pending one gets the correction page. PriorityFix hands orders back through
 * ordersLoaded and ordersFailed. The cached orderCache answer feeds the tracking chooser and the
 * revenue history, and liveMap and liveOrderId are set only while a map dialog is open.
 */
package id.biz.satset.merchant;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import id.biz.satset.common.SatSetRemoteConfig;
import id.biz.satset.growth.Hub;
import id.biz.satset.integration.SharedSync;
import id.biz.satset.maps.VectorMaps;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The merchant's main screen. Its web pages and helpers reach these members by name, so the field
 * and method names stay as they are.
 */
public class MainActivity extends Activity implements Restore122.Host {
    /**
     * The index the merchant picks in the cancel dialog selects the string written as
     * cancelReason, so the array order is also the order shown.
     */
    static final String[] CANCEL_REASONS = {
            "Stok menu atau produk habis", "Resto atau toko tutup",
            "Pesanan tidak dapat diproses", "Customer meminta pembatalan"
    };
    /**
     * Starts empty. onCreate sets it to the saved resolved store id, or to the uid when none is
     * saved, and ProfilePicker150 reads it by reflection under this exact name.
     */
    String merchantId = "";
    /**
     * Null while no uid is saved; otherwise built in onCreate from the saved uid and token.
     */
    FirebaseRest.Auth auth;
    SharedPreferences sp;
    boolean open;
    TextView summary;
    /**
     * A raw query answer keyed by order id; merchantOrders turns it into sorted rows, and a null
     * cache gives no rows.
     */
    JSONObject orderCache;
    /**
     * A main-looper handler; whenever mapPoller is posted to it, mapPoller runs one
     * TrackingFix.tick against this activity.
     */
    final Handler h = new Handler(Looper.getMainLooper());
    final Runnable mapPoller = () -> TrackingFix.tick(this);
    WebView liveMap;
    /**
     * Empty whenever no map dialog is open.
     */
    String liveOrderId = "";
    /** The native view under the web pages: the summary, and the revenue history when shown. */
    LinearLayout root;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Startup162.install(this);
        SessionFix.initialize(this);
        sp = getSharedPreferences("merchant", MODE_PRIVATE);
        SharedPreferences account = getSharedPreferences("merchantAccount", MODE_PRIVATE);
        String uid = account.getString("uid", "");
        // Falls back to the uid, so an account saved without a resolved store id uses its own uid
        // as the store id.
        merchantId = account.getString("resolvedMerchantId113", uid);
        if (!uid.isEmpty()) auth = new FirebaseRest.Auth(uid, account.getString("idToken", ""));
        // When Hub.staffStartup returns true, onCreate stops here, before root and summary are
        // built.
        if (Hub.staffStartup(this)) return;
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(32, 32, 32, 32);
        summary = new TextView(this);
        summary.setText("Memuat ringkasan hari ini…");
        root.addView(summary);
        setContentView(root);
        // No saved uid means no account on this device, as after logout, so only the welcome page
        // is shown and no token or restore work starts.
        if (uid.isEmpty()) {
            StoryboardUI.showWelcome(this);
            return;
        }
        // The saved token may have expired: SessionFix hands out a refreshed one, off the UI thread.
        new Thread(() -> {
            String token;
            // If the refresh fails, the saved token is used as it is; auth is non-null here
            // because uid was non-empty at this point.
            try { token = SessionFix.auth(this).token; } catch (Exception error) { token = auth.token; }
            // Copied into a final local so the UI-thread lambda can capture it.
            String active = token;
            // The config check, admin notifications and restore start on the UI thread only after
            // a token is known.
            runOnUiThread(() -> {
                SatSetRemoteConfig.check(this, "merchant", active);
                MerchantAdminNotifications.start(this, active);
                restoreProfile();
            });
        }, "merchant-start").start();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        NotificationFix.received(this, intent);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        Hub.result(this, request, result, data);
        // Hub.result sees every result; MerchantMedia gets only those for which Catalog253.result
        // returns false.
        if (!Catalog253.result(this, request, result, data)) MerchantMedia.onActivityResult(this, request, result, data);
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        LocationPicker115.permissionResult(this, request);
    }

    @Override public void onBackPressed() {
        // The storyboard gets the back press first; the default back runs only when handleBack
        // returns false.
        if (!StoryboardUI.handleBack(this)) super.onBackPressed();
    }

    /** Reads the store's registration off the UI thread; Restore122 answers through the host. */
    void restoreProfile() {
        // Copied before the thread starts, so the worker reads the store id as it was at this
        // call.
        String id = merchantId;
        new Thread(() -> {
            try {
                // A failed token refresh or registration read is shown through Restore122.show on
                // the UI thread, skipped once the activity is finishing or destroyed.
                Restore122.run(this, id, SessionFix.auth(this).token);
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (!isFinishing() && !isDestroyed()) Restore122.show(this, error);
                });
            }
        }, "merchant-restore").start();
    }

    /**
     * A retry reruns the whole read, including a fresh token.
     */
    @Override public void onRetryRestore122() {
        restoreProfile();
    }

    /** A ready store: the home page, its orders, order notifications and the background sync. */
    @Override public void onRestored122(JSONObject profile) {
        // Reads open, then falls back to isOpen, then to false when neither field is present.
        open = profile.optBoolean("open", profile.optBoolean("isOpen"));
        // Puts the native view back, since onPending122 may have replaced the content with its own
        // page.
        setContentView(root);
        StoryboardUI.show(this);
        loadOrders(true);
        NotificationFix.homeReady(this);
        Startup160.startOrders(this, new Intent(this, MerchantOrderService.class));
    }

    @Override public void onPending122(String status, String reason, boolean blocked) {
        LinearLayout page = new LinearLayout(this);
        // The pending page replaces the whole content, while root is kept for a later
        // onRestored122.
        setContentView(page);
        Correction123.show(this, page, status, reason, blocked);
    }

    void loadOrders(boolean force) {
        PriorityFix.loadOrders(this, force);
    }

    /** The order children of a query answer, each with its key as _id, newest first. */
    ArrayList<JSONObject> merchantOrders(JSONObject response) {
        ArrayList<JSONObject> rows = new ArrayList<>();
        // A null answer, such as a store with no orders, gives an empty list.
        if (response == null) return rows;
        for (Iterator<String> keys = response.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject order = response.optJSONObject(key);
            if (order == null) continue;
            try {
                // Each child is copied through its JSON text, so adding _id leaves the response
                // object unchanged; a child that fails to copy is skipped.
                rows.add(new JSONObject(order.toString()).put("_id", key));
            } catch (Exception ignored) {}
        }
        // Larger createdAt comes first: orders at 200 and 100 come out as 200, then 100. A missing
        // createdAt counts as 0 and sinks to the end.
        rows.sort((a, b) -> Long.compare(b.optLong("createdAt"), a.optLong("createdAt")));
        return rows;
    }

    long orderTotal(JSONObject order) {
        return SharedSync.total(order);
    }

    void updateStatus(JSONObject order, String next) {
        PriorityFix.updateStatus(this, order, next);
    }

    /** PriorityFix hands the loaded orders here on the UI thread. */
    void ordersLoaded(long revenue, int completed, int total, int cancelled, ArrayList<JSONObject> rows,
                      boolean render) {
        // For example, total 5, completed 3, cancelled 1 and revenue 45000 read "5 pesanan • 3
        // selesai • 1 batal • Rp 45000".
        summary.setText(total + " pesanan • " + completed + " selesai • " + cancelled + " batal • Rp " + revenue);
        StoryboardUI.update(this, summary.getText().toString());
        StoryboardUI.updateOrders(this, rows);
        // The order list is redrawn when render is true; otherwise only when Orders258.consume
        // returns true for these rows.
        if (render || Orders258.consume(this, rows)) Orders258.update(this, rows);
    }

    void ordersFailed(boolean render) {
        // Both the order list and the home page show the failure.
        Orders258.failed(this);
        StoryboardUI.update(this, "Pesanan belum dapat dimuat. Coba lagi.");
    }

    /** The store's open switch on the home page. */
    void toggleStore(View view) {
        PriorityFix.toggleStore(this);
    }

    /** The order page's actions: 6 cancel, 7 people, 8 tracking, 9 payment, 10 chat, 11 report. */
    void orderAction(JSONObject order, DialogInterface dialog, int which) {
        // Only codes 6 to 11 act, and any other which does nothing. Cancel first asks for a
        // reason, and nothing is written until one is chosen.
        if (which == 6) {
            new AlertDialog.Builder(this).setTitle("Alasan pembatalan")
                    .setItems(CANCEL_REASONS, (d, w) -> onCancelReasonChosen(CANCEL_REASONS, order, d, w))
                    .setNegativeButton("Kembali", null).show();
        } else if (which == 7) {
            people(order);
        } else if (which == 8) {
            TrackingFix.open(this, order);
        } else if (which == 9) {
            MerchantPriorityHub.payment(this, order);
        } else if (which == 10) {
            MerchantPriorityHub.chatOrder(this, order);
        } else if (which == 11) {
            MerchantPriorityHub.reportOrder(this, order);
        }
    }

    /** Writes the cancellation with the chosen reason; MerchantSync refuses it after pickup. */
    void onCancelReasonChosen(String[] reasons, JSONObject order, DialogInterface dialog, int which) {
        try {
            // Status, reason, actor and the time in milliseconds go in one patch. A failing put or
            // writeOrder ends in the toast below.
            JSONObject patch = new JSONObject().put("status", "CANCELLED")
                    .put("cancelReason", reasons[which]).put("cancelledBy", "merchant")
                    .put("cancelledAt", System.currentTimeMillis());
            PriorityFix.writeOrder(this, order.optString("_id"), patch, "Pesanan dibatalkan");
        } catch (Exception error) {
            Toast.makeText(this, "Pembatalan belum tersimpan.", Toast.LENGTH_SHORT).show();
        }
    }

    /** Who is on the order, with the pickup PIN. */
    void people(JSONObject order) {
        JSONObject customer = order.optJSONObject("customer"), driver = order.optJSONObject("driver");
        // The nested customer and driver objects come first. Without them the flat fields are
        // read, with "-" when those are missing too.
        String text = "Pelanggan: " + (customer != null ? customer.optString("name") : order.optString("customer", "-"))
                + "\nTelepon: " + (customer != null ? customer.optString("phone") : order.optString("customerPhone", "-"))
                + "\n\nDriver: " + (driver != null ? driver.optString("name") : order.optString("driverName", "-"))
                + "\nTelepon: " + (driver != null ? driver.optString("phone") : order.optString("driverPhone", "-"));
        // The negative button loads this order's pickup PIN through MerchantPin172.PinLoader, and
        // decorate runs on the builder before show so its changes appear on the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("Pesanan #" + order.optString("_id")).setMessage(text)
                .setPositiveButton("Tutup", null)
                .setNegativeButton("Lihat PIN", new MerchantPin172.PinLoader(this, order.optString("_id")));
        MerchantPin172.decorate(this, builder, order);
        builder.show();
    }

    /** The live map of one order in a full-screen dialog; TrackingFix keeps it current. */
    void mapNative(JSONObject order) {
        // The id and the view are kept on the activity so TrackingFix can reach the open map.
        liveOrderId = order.optString("_id");
        WebView map = new WebView(this);
        liveMap = map;
        Dialog dialog = new Dialog(this, android.R.style.Theme_Material_Light_NoActionBar);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        TextView close = new TextView(this);
        close.setText("‹ Tutup peta #" + liveOrderId);
        close.setPadding(32, 32, 32, 32);
        close.setOnClickListener(v -> dialog.dismiss());
        box.addView(close);
        box.addView(map, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.setContentView(box);
        // Any dismissal stops tracking, resets both fields and destroys the web view, so the next
        // mapNative starts anew.
        dialog.setOnDismissListener(d -> {
            TrackingFix.close(this);
            liveMap = null;
            liveOrderId = "";
            map.destroy();
        });
        dialog.show();
        // Opens at the order's driver position; optDouble gives NaN for a missing coordinate.
        VectorMaps.showUrl(map, osm(order.optDouble("driverLat"), order.optDouble("driverLon")));
        // One tick runs at once, so the map is updated without waiting for the poller.
        TrackingFix.tick(this);
    }

    String osm(double lat, double lon) {
        return VectorMaps.url(lat, lon);
    }

    /** The orders with a driver on the way; one opens at once, several are offered to choose. */
    void chooseTracking() {
        ArrayList<JSONObject> orders = new ArrayList<>();
        // A null orderCache yields no orders, which ends in the toast.
        for (JSONObject order : merchantOrders(orderCache)) {
            if (NotificationFix.trackingEligible(order)) orders.add(order);
        }
        if (orders.isEmpty()) {
            Toast.makeText(this, "Belum ada pesanan yang sedang diantar driver.", Toast.LENGTH_LONG).show();
        } else if (orders.size() == 1) {
            TrackingFix.open(this, orders.get(0));
        } else {
            String[] labels = new String[orders.size()];
            // Labels share their index with orders, so the tapped position w picks the matching
            // order.
            for (int i = 0; i < labels.length; i++) labels[i] = "#" + orders.get(i).optString("_id");
            new AlertDialog.Builder(this).setTitle("Lacak pesanan")
                    .setItems(labels, (d, w) -> TrackingFix.open(this, orders.get(w))).show();
        }
    }

    /** Account sheet of the home page. */
    void loginDialog() {
        // Empty when no account is saved, which switches the message to the sign-in prompt.
        String email = getSharedPreferences("merchantAccount", MODE_PRIVATE).getString("email", "");
        new AlertDialog.Builder(this).setTitle("Akun Merchant")
                .setMessage(email.isEmpty() ? "Masuk dengan akun Google pemilik toko." : "Masuk sebagai " + email)
                .setPositiveButton("Masuk Google", (d, w) -> MerchantGoogleActivity.launch(this))
                .setNegativeButton("Keluar", (d, w) -> MerchantGoogleActivity.logout(this))
                .setNeutralButton("Tutup", null).show();
    }

    /** Revenue of completed orders per day, over the native view. */
    void history() {
        // Everything in root, the summary included, is removed, and the history is built in its
        // place.
        root.removeAllViews();
        TextView back = new TextView(this);
        back.setText("‹ Kembali");
        back.setPadding(0, 0, 0, 24);
        StoryboardUI.attachBack(this, back);
        root.addView(back);
        Map<String, long[]> days = new LinkedHashMap<>();
        long sum = 0;
        for (JSONObject order : merchantOrders(orderCache)) {
            // Only orders whose status MerchantSync.done accepts are counted.
            if (!MerchantSync.done(order.optString("status"))) continue;
            // The day comes from completedAt, or from createdAt when completedAt is absent.
            String day = DateFormat.format("dd/MM/yyyy", order.optLong("completedAt", order.optLong("createdAt"))).toString();
            // row[0] counts the orders of a day and row[1] sums their food totals; two orders with
            // 20000 and 15000 give {2, 35000}. The LinkedHashMap keeps days in the order first met
            // in the newest-first list.
            long[] row = days.computeIfAbsent(day, k -> new long[2]);
            row[0]++;
            // productTotal is the food part only, not the full total that orderTotal gives.
            row[1] += FollowupFix.productTotal(order);
            sum += FollowupFix.productTotal(order);
        }
        StringBuilder text = new StringBuilder("Riwayat omzet\nTotal: Rp " + sum + "\n");
        for (Map.Entry<String, long[]> day : days.entrySet()) {
            text.append('\n').append(day.getKey()).append(" · ").append(day.getValue()[0])
                    .append(" pesanan · Rp ").append(day.getValue()[1]);
        }
        // An empty or null cache shows only this line under a total of 0.
        if (days.isEmpty()) text.append("\nBelum ada pesanan selesai.");
        TextView list = new TextView(this);
        list.setText(text);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        root.addView(scroll);
    }
}
