/*
 * Exercises the store's order list end to end under Robolectric. Before each test, Device seeds
 * store S7 owned by the signed-in account with four orders at different stages, and MainActivity
 * runs until its home WebView shows. Tests then call the bridge objects of the order page and read
 * back the scripts the recording WebView shadow captured. They check the database through
 * Device.read, along with dialogs, toasts, started intents and notifications. Many effects land
 * later, so the checks wait with Device.until instead of asserting at once.
 */
package id.biz.satset.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONArray;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

/** The order list and everything its actions open. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.RecordingWebView.class)
public class OrdersJobsTest {
    MainActivity main;
    /**
     * Set by openOrders from Orders258.live for this activity. Its web field is the page that
     * every bridge call in these tests targets.
     */
    Orders258.Host orders;

    /**
     * Every order belongs to S7, with 30000 food, 8000 fare, cash payment and one line of two
     * items at 15000 each. A null merchantStatus leaves that key out.
     */
    static JSONObject order(String status, String merchantStatus, long created) throws Exception {
        JSONObject order = new JSONObject().put("merchantUid", "S7").put("status", status).put("createdAt", created)
                .put("service", "food").put("foodTotal", 30000).put("fare", 8000).put("paymentMethod", "cash")
                .put("customer", new JSONObject().put("name", "Rina").put("phone", "0812-3456-789"))
                .put("items", new JSONArray().put(new JSONObject().put("name", "Nasi goreng").put("qty", 2).put("price", 15000)));
        return merchantStatus == null ? order : order.put("merchantStatus", merchantStatus);
    }

    @After public void settle() throws Exception {
        Device.settle();
    }

    @Before public void ordersOfTheStore() throws Exception {
        Device.backend();
        // Scripts from earlier tests are cleared so last() sees only this test's calls.
        Device.scripts().clear();
        // The store's ownerUid is the session's localId, which ties the signed-in account to S7.
        String uid = Device.session("owner-7", "gita@example.com", "S7").getString("localId");
        Device.database("PUT", "merchants/S7", new JSONObject().put("ownerUid", uid).put("name", "Dapur Gita").put("approved", true));
        long now = System.currentTimeMillis();
        // o1 is new, o2 is being prepared with a ready estimate a minute past, o3 is on its trip
        // with a picked-up driver, position and phone, and o4 is completed. createdAt values are a
        // second apart, with o1 the newest.
        Device.database("PUT", "orders", new JSONObject()
                .put("o1", order("SEARCHING", null, now - 1000))
                .put("o2", order("SEARCHING", "PREPARING", now - 2000).put("readyEstimatedAt275", now - 60_000))
                .put("o3", order("ON_TRIP", "READY", now - 3000).put("pickedUpAt", now - 500).put("driverUid", "d1")
                        .put("driverLat", -6.2).put("driverLon", 106.8).put("driverPhone", "+62 811 000 111"))
                .put("o4", order("COMPLETED", "READY", now - 4000)));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.until(() -> Device.content(main) instanceof WebView);
    }

    /** The home page's orders button, the page loaded, the list received. */
    void openOrders() throws Exception {
        Device.open(main, "orders");
        orders = Orders258.live.get(main);
        Device.loaded(orders.web);
        Device.until(() -> last("receive(") != null);
    }

    static JSONObject last(String call) throws Exception {
        String found = null;
        // The script list is read under its own lock because it is shared with the code that
        // appends to it.
        synchronized (Device.scripts()) {
            for (String script : Device.scripts()) if (script.startsWith(call)) found = script;
        }
        // The latest matching script wins. Its argument is the text between the prefix and the
        // final character, so receive({...}) yields {...}, and the result is null when nothing
        // matched.
        return found == null ? null : new JSONObject(found.substring(call.length(), found.length() - 1));
    }

    /**
     * Finds one order by _id in the latest list payload, or returns null.
     */
    static JSONObject item(String id) throws Exception {
        JSONArray items = last("receive(").getJSONArray("items");
        for (int i = 0; i < items.length(); i++) if (id.equals(items.getJSONObject(i).getString("_id"))) return items.getJSONObject(i);
        return null;
    }

    void act(String id, String action) throws Exception {
        Device.call(orders.web, "Orders", "action", id, action);
    }

    void confirmLatest() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String field(String path, String key) throws Exception {
        return Device.read(path).optString(key);
    }

    @Test public void ordersAreGroupedAndMoveOneStepAtATime() throws Exception {
        openOrders();
        // Each list item carries computed _group, _next and _pay fields, and cash shows as Tunai.
        assertEquals("new", item("o1").getString("_group"));
        assertEquals("MERCHANT_ACCEPTED", item("o1").getString("_next"));
        assertEquals("Tunai", item("o1").getString("_pay"));
        assertEquals("process", item("o2").getString("_group"));
        assertEquals("delivery", item("o3").getString("_group"));
        assertEquals("history", item("o4").getString("_group"));
        assertNull(item("x"));
        // Each step needs a confirm dialog. The loop waits until both the stored merchantStatus
        // and the refreshed list show the step before the next press.
        for (String step : new String[]{"MERCHANT_ACCEPTED", "PREPARING", "READY"}) {
            act("o1", "next");
            confirmLatest();
            Device.until(() -> step.equals(field("orders/o1", "merchantStatus")) && step.equals(item("o1").getString("_state")));
        }
        // Reaching READY also sets merchantReady and moves the order to the ready group.
        assertTrue(Device.read("orders/o1").getBoolean("merchantReady"));
        assertEquals("ready", item("o1").getString("_group"));

        // Another device took o2 on meanwhile: the stale step is refused and nothing is written.
        Device.database("PATCH", "orders/o2", new JSONObject().put("merchantStatus", "READY"));
        act("o2", "next");
        // The merge against the live READY refuses the step, and the refusal appears as a toast
        // beginning Koneksi gagal.
        confirmLatest();
        Device.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Koneksi gagal"));
        assertEquals("READY", field("orders/o2", "merchantStatus"));
    }

    @Test public void aFailureBeforeThePageLoadsIsShownWhenItHasLoaded() throws Exception {
        // Waits for the home's first order load, then zeroes the session expiry and clears the
        // refresh token so the next load fails.
        Device.until(() -> main.orderCache != null);
        RuntimeEnvironment.getApplication().getSharedPreferences("merchantAccount", Context.MODE_PRIVATE).edit()
                .putLong("expiry", 0).putString("refreshToken", "").commit();
        Device.open(main, "orders");
        orders = Orders258.live.get(main);
        // The failure summary is pushed while the page is still loading, and showFailure() must
        // still appear once the page reports loaded.
        Device.until(() -> Device.scripts().toString().contains("window.updateSummary(\"Pesanan belum dapat dimuat"));
        Device.loaded(orders.web);
        Device.until(() -> Device.scripts().contains("showFailure()"));
    }

    @Test public void cancelWithAReasonBeforePickupOnly() throws Exception {
        openOrders();
        // cancel157 carries a URI-encoded JSON choice. Index 4 is refused with the generic error,
        // and o3, already picked up, is refused too.
        act("o2", "cancel157:" + Uri.encode("{\"index\":4,\"note\":\"ok\"}"));
        assertEquals("Tindakan belum dapat diproses. Muat ulang pesanan dan coba kembali.", last("window.Merchant157&&Merchant157.receive(").getString("error"));
        act("o3", "cancel157:" + Uri.encode("{\"index\":1,\"note\":\"\"}"));
        assertTrue(last("window.Merchant157&&Merchant157.receive(").has("error"));
        // The chosen reason and the note are joined by a hyphen into cancelReason.
        act("o2", "cancel157:" + Uri.encode("{\"index\":1,\"note\":\"jam 9\"}"));
        Device.until(() -> "CANCELLED".equals(field("orders/o2", "status")));
        assertEquals("Resto atau toko tutup - jam 9", field("orders/o2", "cancelReason"));
        assertEquals("ON_TRIP", field("orders/o3", "status"));

        // Without a payload, cancel opens a reasons dialog, and picking the first item cancels
        // straight away.
        act("o1", "cancel");
        ShadowAlertDialog reasons = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
        reasons.clickOnItem(0);
        Device.until(() -> "CANCELLED".equals(field("orders/o1", "status")));
        assertEquals("Stok menu atau produk habis", field("orders/o1", "cancelReason"));
    }

    @Test public void chatLoadsSendsAndQuickReplies() throws Exception {
        openOrders();
        // The message is trimmed and stored under the given id with a numeric createdAt.
        act("o1", "chat157:send:" + Uri.encode("{\"id\":\"m1\",\"text\":\" Pesanan diproses \"}"));
        Device.until(() -> Device.read("orders/o1/messages/m1").has("createdAt"));
        JSONObject sent = Device.read("orders/o1/messages/m1");
        assertEquals("Pesanan diproses", sent.getString("message"));
        assertTrue(sent.get("createdAt") instanceof Number);
        // An id containing a slash is refused with an error sent back to the page.
        act("o1", "chat157:send:" + Uri.encode("{\"id\":\"m/2\",\"text\":\"x\"}"));
        Device.until(() -> last("window.Merchant157&&Merchant157.receive(").has("error"));
        // load answers with op load and the messages keyed by id.
        act("o1", "chat157:load");
        Device.until(() -> "load".equals(last("window.Merchant157&&Merchant157.receive(").getString("op")));
        assertEquals("Pesanan diproses", last("window.Merchant157&&Merchant157.receive(").getJSONObject("data").getJSONObject("m1").getString("message"));

        act("o1", "chat");
        // The native chat dialog is ready once it shows its single text field. A quick-reply
        // button followed by the positive button adds a second message.
        Device.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && Device.views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).size() == 1);
        AlertDialog chat = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Device.shows(chat.getWindow().getDecorView(), "Merchant: Pesanan diproses"));
        Device.text(chat.getWindow().getDecorView(), Button.class, Features285.QUICK[1]).performClick();
        chat.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.until(() -> Device.read("orders/o1/messages").length() == 2);
        assertTrue(Device.read("orders/o1/messages").toString().contains(Features285.QUICK[1]));
    }

    @Test public void printCallAndPackingPhoto() throws Exception {
        openOrders();
        String receipt = Base64.encodeToString("SatSet\n#o1\n2x Nasi goreng".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        // The receipt goes to the printer app as a base64 URI in an intent aimed at its package.
        // Text that is not base64 returns an error starting with RawBT instead.
        act("o1", "print157:" + receipt);
        Intent print = shadowOf(main).getNextStartedActivity();
        assertEquals("rawbt:base64," + receipt, print.getDataString());
        assertEquals("ru.a402d.rawbtprinter", print.getPackage());
        act("o1", "print157:not base64!");
        assertTrue(last("window.Merchant157&&Merchant157.receive(").getString("error").startsWith("RawBT"));
        // The print call on the Printer158 bridge raises no toast.
        Device.call(orders.web, "Printer158", "print");
        assertNull(ShadowToast.getTextOfLatestToast());

        act("o1", "callCustomer154");
        // Dashes are stripped from the customer number. The driver's number keeps its leading
        // plus, encoded as %2B, with spaces removed.
        assertEquals("tel:08123456789", shadowOf(main).getNextStartedActivity().getDataString());
        act("o3", "callDriver154");
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:%2B62811000111", dial.getDataString());
        // o4 has no driver phone, so a toast replaces the dial.
        act("o4", "callDriver154");
        assertEquals("Nomor driver atau aplikasi telepon belum tersedia.", ShadowToast.getTextOfLatestToast());

        act("o1", "packingPhoto");
        Intent evidence = shadowOf(main).getNextStartedActivity();
        // The photo screen is built from the intent that packingPhoto started.
        Evidence285 photo = Robolectric.buildActivity(Evidence285.class, evidence).setup().get();
        Device.text(Device.content(photo), Button.class, "Pilih / ganti foto kemasan").performClick();
        // The picker is requested with code 285. Its result is a content URI backed by an 800x600
        // JPEG registered on the resolver.
        ShadowActivity.IntentForResult pick = shadowOf(photo).getNextStartedActivityForResult();
        assertEquals(285, pick.requestCode);
        Bitmap image = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Uri picked = Uri.parse("content://media/external/images/7");
        shadowOf(photo.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(photo).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        Device.until(() -> Device.shows(Device.content(photo), "Tersimpan di perangkat ini"));
        // A saved photo leaves exactly one file in packing285 under the app's files directory.
        assertEquals(1, new File(photo.getFilesDir(), "packing285").list().length);
    }

    @Test public void trackingFollowsTheDriverUntilTheOrderEnds() throws Exception {
        Device.until(() -> main.orderCache != null);
        // Tracking picks o3, the only order on a trip, and loads the map page as inline data under
        // a local base URL.
        Device.open(main, "tracking");
        assertEquals("o3", main.liveOrderId);
        WebView map = main.liveMap;
        assertEquals("https://satset.local/maps/live.html", shadowOf(map).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadowOf(map).getLastLoadDataWithBaseURL().data.contains("maplibregl"));
        // A relative reference the page does not inline is served from the assets.
        WebResourceRequest css = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse("https://satset.local/maps/maplibre-gl.css"));
        // The stylesheet is served with a text/css type.
        assertEquals("text/css", shadowOf(map).getWebViewClient().shouldInterceptRequest(map, css).getMimeType());
        Device.database("PATCH", "orders/o3", new JSONObject().put("driverLat", -6.21).put("driverLon", 106.81));
        // A new driver position reaches the map as a setPosition call with those coordinates.
        Device.ticking(() -> String.valueOf(shadowOf(map).getLastEvaluatedJavascript()).contains("setPosition(-6.21,106.81)"));
        Device.database("PATCH", "orders/o3", new JSONObject().put("status", "COMPLETED"));
        // Completing the order clears liveOrderId and replaces the map with an ended message.
        Device.ticking(() -> "".equals(main.liveOrderId));
        assertTrue(shadowOf(map).getLastLoadDataWithBaseURL().data.contains("Tracking berakhir"));

        openOrders();
        // o1 has no driver fix, so tracking is refused with a toast.
        act("o1", "tracking");
        assertEquals("Menunggu lokasi GPS driver yang valid.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void paymentPeoplePinAndIssueReport() throws Exception {
        openOrders();
        act("o1", "payment");
        String payment = String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        // The total adds food and fare: 30000 + 8000 = 38000.
        assertTrue(payment, payment.contains("Produk: Rp30000") && payment.contains("Total terdata: Rp38000") && payment.contains("Metode: Tunai"));

        act("o1", "people");
        AlertDialog people = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(shadowOf(people).getMessage()).contains("Pelanggan: Rina"));
        assertEquals("PIN Pengambilan", people.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // The negative button stores a pickupPin on the order and opens a dialog whose message
        // begins with that PIN on its own line.
        people.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Device.until(() -> Device.read("orders/o1").has("pickupPin")
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()).equals("PIN pengambilan SatSet"));
        String pin = field("orders/o1", "pickupPin");
        assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith(pin + "\n"));

        act("o1", "report");
        AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
        EditText reason = Device.views(report.getWindow().getDecorView(), EditText.class).get(0);
        // Two characters is under the five-character minimum, so nothing is written and a toast
        // explains why.
        reason.setText("ok");
        report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Jelaskan masalah minimal 5 karakter.", ShadowToast.getTextOfLatestToast());
        act("o1", "report");
        report = ShadowAlertDialog.getLatestAlertDialog();
        Device.views(report.getWindow().getDecorView(), EditText.class).get(0).setText("Pelanggan tidak bisa dihubungi");
        report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A long enough reason writes one issue tagged with the store id.
        Device.until(() -> Device.read("orders/o1/issues").length() == 1);
        assertTrue(Device.read("orders/o1/issues").toString().contains("\"merchantUid\":\"S7\""));
    }

    @Test public void newOrdersBeepUntilAcknowledgedAndLateOnesNotify() throws Exception {
        // Notification permission is granted first so the late-order notification can be posted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        openOrders();
        ShadowToneGenerator.reset();
        // init answers the page with the merchant role and store id through receive279.
        Device.call(orders.web, "Ops279", "call", "c1", "init", "{}");
        Device.until(() -> Device.scripts().toString().contains("window.receive279(\"c1\",{\"role\":\"merchant\",\"merchantId\":\"S7\"},null)"));
        JSONArray items = last("receive(").getJSONArray("items");
        // Observing the list beeps once for the new o1 and posts one late notification for o2,
        // whose ready estimate has passed.
        Device.call(orders.web, "Ops279", "observe", "S7", items.toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification late = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Pesanan melewati estimasi", late.extras.getString(Notification.EXTRA_TITLE));
        // An unacknowledged new order beeps again after 20 seconds. Acknowledging o1 stops the
        // repeats, and observing the same list again neither beeps nor notifies again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
        Device.call(orders.web, "Ops279", "acknowledge", "S7", "o1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
        Device.call(orders.web, "Ops279", "observe", "S7", items.toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
        assertEquals(1, shadowOf(manager).getAllNotifications().size());

        // settingsSave takes the alert and late flags in that order, as settings echoes back.
        Device.call(orders.web, "Ops279", "settingsSave", false, true);
        assertEquals("{\"enabled\":false,\"lateEnabled\":true}", Device.call(orders.web, "Ops279", "settings"));
        // open shows a dialog with its own WebView on the handover page.
        Device.call(orders.web, "Ops279", "open", "handover");
        WebView handover = Device.views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class).get(0);
        assertEquals("file:///android_asset/ops279.html?page=handover", shadowOf(handover).getLastLoadedUrl());
        // handover patches o3 with handedOverAt275, and label answers with order data that
        // includes the customer name.
        Device.call(handover, "Ops279", "call", "h1", "handover", "{\"mid\":\"S7\",\"method\":\"PATCH\",\"orderId\":\"o3\"}");
        Device.until(() -> Device.read("orders/o3").has("handedOverAt275"));
        Device.call(handover, "Ops279", "call", "l1", "label", "{\"mid\":\"S7\",\"orderId\":\"o1\"}");
        Device.until(() -> Device.scripts().toString().contains("window.receive279(\"l1\",{"));
        assertTrue(Device.scripts().toString().contains("\"customer\":\"Rina\""));
        // print sends no receive279 reply.
        Device.call(handover, "Ops279", "print");
        assertFalse(Device.scripts().toString().contains("window.receive279(\"print\""));
        // A store id with a path segment is refused with null data and an error.
        Device.call(handover, "Ops279", "call", "x1", "handover", "{\"mid\":\"../S7\"}");
        Device.until(() -> Device.scripts().toString().contains("window.receive279(\"x1\",null,\"Toko belum dipilih.\")"));
    }
}
