/*
 * Drives MainActivity under Robolectric against the stub backend, and judges each home page job by
 * what reaches the backend tree and by the scripts, dialogs, toasts and notifications the app
 * produces. Before each test the tree is emptied, the recorded scripts are cleared, a signed-in
 * session for store S6 is saved, and the store is written with three of its orders plus one order
 * of another store. home() builds the activity, waits until the storyboard WebView is its content
 * and fires the page-finished callback. Tests then call the page's bridge methods as its script
 * would and wait with Device.until, because replies come back on worker threads and are posted to
 * the main looper.
 */
package id.biz.satset.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The home page, the open switch, the profile, the photos, notices, revenue. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.RecordingWebView.class)
public class HomeJobsTest {
    /**
     * Both are set by home(); a test that reads them before calling it sees null.
     */
    MainActivity main;
    WebView page;

    /**
     * Joins the app's worker threads (for up to 10 s in total) and drains the main looper, so a
     * late reply cannot act on the next test's activity.
     */
    @After public void settle() throws Exception {
        Device.settle();
    }

    /**
     * o1 (completed, 25000), o2 (searching) and o3 (cancelled) belong to S6, with createdAt one
     * second apart so that o3 is the newest; x1 belongs to another store and must be left out of
     * every count.
     */
    @Before public void signedInOwner() throws Exception {
        Device.backend();
        Device.scripts().clear();
        String uid = Device.session("owner-6", "fajar@example.com", "S6").getString("localId");
        long now = System.currentTimeMillis();
        Device.database("PUT", "merchants/S6", new JSONObject().put("ownerUid", uid).put("name", "Warung Fajar")
                .put("address", "Jl. Anggrek 3").put("hours", "08:00\u201321:00").put("approved", true).put("open", true));
        Device.database("PUT", "orders", new JSONObject()
                .put("o1", new JSONObject().put("merchantUid", "S6").put("status", "COMPLETED").put("foodTotal", 25000).put("createdAt", now - 3000))
                .put("o2", new JSONObject().put("merchantUid", "S6").put("status", "SEARCHING").put("foodTotal", 15000).put("createdAt", now - 2000))
                .put("o3", new JSONObject().put("merchantUid", "S6").put("status", "CANCELLED").put("foodTotal", 9000).put("createdAt", now - 1000))
                .put("x1", new JSONObject().put("merchantUid", "OTHER").put("status", "COMPLETED").put("foodTotal", 1)));
    }

    /**
     * The content view is replaced asynchronously, so the WebView is awaited before the
     * page-finished callback is fired on it.
     */
    void home() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.until(() -> Device.content(main) instanceof WebView);
        page = (WebView) Device.content(main);
        Device.loaded(page);
    }

    /** The saved sign-in has run out: the server no longer takes its token. */
    static void expireSignIn() {
        // Expiry 0 is always in the past; the notice and update tests run after this to show that
        // those checks still work when the saved token is refused.
        RuntimeEnvironment.getApplication().getSharedPreferences("merchantAccount", Context.MODE_PRIVATE).edit()
                .putString("idToken", "expired").putLong("expiry", 0).commit();
    }

    /**
     * Scans every recorded script for a substring while holding the list's lock, the same lock
     * RecordingWebView takes when it adds a script, so a script added meanwhile cannot break the
     * iteration.
     */
    static boolean ran(String start) {
        synchronized (Device.scripts()) {
            for (String script : Device.scripts()) if (script.contains(start)) return true;
        }
        return false;
    }

    /**
     * The stats count only S6's three orders (x1 is excluded), one completed and one cancelled,
     * and the revenue of Rp 25.000 comes from the completed o1 alone; the report data starts with
     * o3, the newest by createdAt.
     */
    @Test public void homeShowsTheStoreAndTheStatsOfItsOrders() throws Exception {
        home();
        assertEquals("file:///android_asset/storyboard.html", shadowOf(page).getLastLoadedUrl());
        Device.until(() -> main.summary.getText().toString().startsWith("3 pesanan • 1 selesai • 1 batal"));
        assertTrue(ran("window.renderStats(3,1,1,\"Rp 25.000\")"));
        assertTrue(ran("window.renderMerchant(\"Warung Fajar\",false,true,"));
        assertTrue(ran("\"address\":\"Jl. Anggrek 3\""));
        assertTrue(ran("window.renderReportData([{\"_id\":\"o3\""));
    }

    /**
     * The toggle is expected to write both open and isOpen as false and to show the pending state
     * first. Once the store is marked adminDisabled, a second toggle fails with storeStatusFailed
     * and open stays false.
     */
    @Test public void openSwitchWritesTheStoreConditionally() throws Exception {
        home();
        Device.open(main, "toggle");
        Device.until(() -> !main.open);
        JSONObject store = Device.read("merchants/S6");
        assertFalse(store.getBoolean("open"));
        assertFalse(store.getBoolean("isOpen"));
        assertTrue(ran("window.storeStatusPending(true)"));
        assertTrue(ran("window.renderMerchant(\"Warung Fajar\",false,false,"));

        Device.database("PATCH", "merchants/S6", new JSONObject().put("adminDisabled", true));
        Device.open(main, "toggle");
        Device.until(() -> ran("window.storeStatusFailed(\"Toko tidak tersedia"));
        assertFalse(Device.read("merchants/S6").getBoolean("open"));
    }

    @Test public void profileIsCheckedAndSavedToTheServer() throws Exception {
        home();
        // The check is made before anything is sent: the failure script is asserted straight after
        // the call without waiting, here for a preparation time of "0".
        Device.call(page, "SatSet", "saveProfile", "Warung Fajar Jaya", "Food", "Jl. Anggrek 5, Depok", "07:00\u201322:00", "0");
        assertTrue(ran("window.profileFailed(\"Periksa nama, alamat, dan estimasi persiapan toko.\")"));
        // With 20 minutes the save reaches the server, which is expected to store every field
        // together with merchantId S6, and the address is also written to the activity's
        // preferences.
        Device.call(page, "SatSet", "saveProfile", "Warung Fajar Jaya", "Food", "Jl. Anggrek 5, Depok", "07:00\u201322:00", "20");
        Device.until(() -> ran("window.profileSaved()"));
        JSONObject store = Device.read("merchants/S6");
        assertEquals("Warung Fajar Jaya", store.getString("name"));
        assertEquals("Jl. Anggrek 5, Depok", store.getString("address"));
        assertEquals("07:00\u201322:00", store.getString("hours"));
        assertEquals(20, store.getInt("prepMinutes"));
        assertEquals("Food", store.getString("merchantType"));
        assertEquals("S6", store.getString("merchantId"));
        assertEquals("Jl. Anggrek 5, Depok", main.sp.getString("address", ""));
    }

    /**
     * S6b has the same owner but is not approved, so it is listed as PENDING; X1 has another
     * owner, is not listed, and picking it is refused with a toast. Picking S6b changes the saved
     * store id.
     */
    @Test public void ownerOfTwoStoresPicksTheActiveOne() throws Exception {
        String uid = Device.read("merchants/S6").getString("ownerUid");
        Device.database("PUT", "merchants/S6b", new JSONObject().put("ownerUid", uid).put("name", "Warung Fajar 2").put("approved", false));
        Device.database("PUT", "merchants/X1", new JSONObject().put("ownerUid", "someone").put("name", "Lain"));
        home();
        Device.call(page, "SatSet", "pickStore150", "");
        Device.until(() -> ran("window.renderStores150("));
        assertTrue(ran("{\"name\":\"Warung Fajar\",\"status\":\"READY\",\"id\":\"S6\",\"current\":true}"));
        assertTrue(ran("{\"name\":\"Warung Fajar 2\",\"status\":\"PENDING\",\"id\":\"S6b\",\"current\":false}"));
        Device.call(page, "SatSet", "saveStore150", "X1");
        Device.until(() -> "Toko tidak tersedia untuk akun ini.".equals(ShadowToast.getTextOfLatestToast()));
        Device.call(page, "SatSet", "saveStore150", "S6b");
        Device.until(() -> "S6b".equals(main.getSharedPreferences("merchantAccount", Context.MODE_PRIVATE).getString("resolvedMerchantId113", "")));
    }

    /**
     * A 1200x600 PNG filled with one colour is handed over through the content resolver for the
     * picked URI; the app is expected to store it as a JPEG data URL and to push it to the page. A
     * fresh home page then renders the saved banner.
     */
    @Test public void bannerPickedFromTheGalleryIsSavedAndShownOnTheNextHome() throws Exception {
        home();
        Device.call(page, "SatSet", "photo", "banner");
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        Bitmap image = Bitmap.createBitmap(1200, 600, Bitmap.Config.ARGB_8888);
        image.eraseColor(0xFFC90019);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://media/external/images/1");
        shadowOf(main.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        Device.until(() -> Device.read("merchants/S6").optString("banner").startsWith("data:image/jpeg;base64,"));
        // The expected text has its slash escaped, as the JSON string inside the script carries
        // it.
        Device.until(() -> ran("window.updatePhoto(\"banner\",\"data:image\\/jpeg;base64,"));
        // The home page is shown again and its load is finished so that it asks for the saved
        // photos.
        StoryboardUI.show(main);
        Device.loaded((WebView) Device.content(main));
        Device.until(() -> ran("window.renderMedia(\"banner\",\"data:image\\/jpeg;base64,"));
    }

    /**
     * Of the three notices, a1 is for merchants but older, a2 is addressed to all and is the
     * newest that applies, and a3 is for drivers only. The dialog shows a2, and dismissing it
     * records a2 in satset_notices.
     */
    @Test public void newestNoticeShowsOnceAndAForcedUpdateStopsTheApp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Device.database("PUT", "targetAnnouncements", new JSONObject()
                .put("a1", new JSONObject().put("audience", "merchant").put("title", "Lama").put("createdAt", 1))
                .put("a2", new JSONObject().put("audience", "semua").put("title", "Promo Baru").put("message", "Diskon ongkir").put("createdAt", 5))
                .put("a3", new JSONObject().put("audience", "driver").put("title", "Untuk driver").put("createdAt", 9)));
        expireSignIn();
        home();
        Device.until(() -> ShadowDialog.getLatestDialog() != null && Device.shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Promo Baru"));
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSharedPreferences("satset_notices", Context.MODE_PRIVATE).getBoolean("a2", false));
        // Advancing the clock 3.6 s lets the delayed notifications come due; two are expected, and
        // none carries the driver-only title.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600));
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Device.until(() -> shadowOf(manager).getAllNotifications().size() == 2);
        for (Notification posted : shadowOf(manager).getAllNotifications()) {
            assertFalse(posted.extras.getString(Notification.EXTRA_TITLE).equals("Untuk driver"));
        }

        // A forced update with a minBuild the installed build does not reach; the negative button
        // of the resulting dialog finishes the activity.
        Device.database("PUT", "appVersions/merchant", new JSONObject().put("force", true).put("minBuild", 999999)
                .put("apkUrl", "https://app.example/satset.apk").put("latestVersion", "3.0"));
        expireSignIn();
        home();
        Device.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && "Pembaruan SatSet diperlukan".equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test public void revenueHistoryOpensOverTheHomeAndGoesBack() throws Exception {
        home();
        // The revenue view is built from the cached orders, so the test waits until they have
        // arrived before opening it.
        Device.until(() -> main.orderCache != null);
        Device.open(main, "omzet");
        // Only the completed order counts: one order totalling 25000. The back button puts the
        // home WebView back as the content.
        assertTrue(Device.shows(Device.content(main), "Total: Rp 25000"));
        assertTrue(Device.shows(Device.content(main), "1 pesanan · Rp 25000"));
        Device.text(Device.content(main), TextView.class, "‹ Kembali").performClick();
        assertTrue(Device.content(main) instanceof WebView);
    }
}
