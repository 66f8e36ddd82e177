/*
 * Drives the merchant tools end to end under Robolectric: the main activity is launched against a
 * test backend and native bridge methods are called on its WebViews. The recording WebView shadow
 * captures the JavaScript that each bridge sends back. Setup seeds an owner session, a store S10
 * owned by that uid, one COMPLETED and one SEARCHING order and one rating. It then waits until the
 * activity shows its home WebView. Each test opens a page in a dialog, calls bridge methods, and
 * polls the captured scripts or the backend until the expected reply or record appears.
 */
package id.biz.satset.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import id.biz.satset.growth.Hub;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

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

/** Withdrawals, the merchant tools, promos and reviews. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.RecordingWebView.class)
public class ToolsJobsTest {
    MainActivity main;
    WebView home;
    String uid;

    @After public void settle() throws Exception {
        Device.settle();
    }

    @Before public void ownerWithSales() throws Exception {
        Device.backend();
        Device.scripts().clear();
        uid = Device.session("owner-10", "joko@example.com", "S10").getString("localId");
        RuntimeEnvironment.getApplication().getSharedPreferences("merchantAccount", 0).edit().putString("phone", "6281299990000").commit();
        Device.database("PUT", "merchants/S10", new JSONObject().put("ownerUid", uid).put("name", "Sate Joko").put("approved", true));
        Device.database("PUT", "orders", new JSONObject()
                .put("o1", new JSONObject().put("merchantUid", "S10").put("status", "COMPLETED").put("foodTotal", 100000).put("createdAt", System.currentTimeMillis()))
                .put("o2", new JSONObject().put("merchantUid", "S10").put("status", "SEARCHING").put("foodTotal", 20000).put("createdAt", System.currentTimeMillis())));
        Device.database("PUT", "merchantTools275/S10/reviews/r1", new JSONObject().put("rating", 4).put("text", "Enak").put("customerName", "Lia").put("createdAt", 1));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.until(() -> Device.content(main) instanceof WebView);
        home = (WebView) Device.content(main);
    }

    /**
     * Returns the last matching script, so a repeated reply yields the newest one. The scan holds
     * the list's lock so it does not overlap writers that lock the same list.
     */
    static String reply(String start) {
        String found = null;
        synchronized (Device.scripts()) {
            for (String script : Device.scripts()) if (script.startsWith(start)) found = script;
        }
        return found;
    }

    WebView dialogPage() {
        return Device.views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class).get(0);
    }

    /**
     * The request is tagged with _clientId and the wait lasts until a reply carries that id,
     * because reply returns only the newest script. The payload is the text between the first '('
     * and the final character.
     */
    JSONObject withdraw(WebView page, String request, String id) throws Exception {
        Device.call(page, "WithdrawalNative", "request", new JSONObject(request).put("_clientId", id).toString());
        Device.until(() -> String.valueOf(reply("window.withdrawReceive(")).contains("\"_clientId\":\"" + id + "\""));
        String script = reply("window.withdrawReceive(");
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.length() - 1));
    }

    @Test public void withdrawalsStayWithinTheBalance() throws Exception {
        // Payout details are stored under the phone number set in setup followed by a field name.
        main.getSharedPreferences("merchantPayout114", 0).edit().putString("6281299990000.bank", "BRI")
                .putString("6281299990000.accountName", "Joko").putString("6281299990000.accountNumber", "9988776655").commit();
        Device.open(main, "withdraw244");
        WebView page = dialogPage();
        assertEquals("file:///android_asset/withdraw244.html", shadowOf(page).getLastLoadedUrl());
        assertEquals("BRI", new JSONObject((String) Device.call(page, "Payout114", "saved")).getString("bank"));
        // The 85000 balance is 15000 below the COMPLETED order's 100000 food total. So the 90000
        // request is refused and the 50000 one leaves 35000.
        assertEquals(85000, withdraw(page, "{}", "c1").getJSONObject("data").getLong("balance"));
        JSONObject refused = withdraw(page, "{submit:true,amount:90000,bank:'BRI',name:'Joko',number:'9988776655'}", "c2");
        assertEquals("Saldo tidak cukup untuk penarikan ini.", refused.getString("message"));
        // The saved pending entry is still readable after the submit succeeds, and exactly one
        // withdrawal record is stored.
        Device.call(page, "WithdrawalNative", "pendingSave", "{\"amount\":50000}");
        JSONObject done = withdraw(page, "{submit:true,amount:50000,bank:'BRI',name:'Joko',number:'9988776655'}", "c3");
        assertEquals(35000, done.getJSONObject("data").getLong("balance"));
        assertEquals("{\"amount\":50000}", Device.call(page, "WithdrawalNative", "pendingRead"));
        assertEquals(1, Device.read("merchantWithdrawals244/" + uid).length());
    }

    @Test public void toolsAnswerForTheOwnersStoreOnly() throws Exception {
        Device.call(home, "Growth275", "open");
        WebView tools = dialogPage();
        assertEquals("file:///android_asset/growth275.html", shadowOf(tools).getLastLoadedUrl());
        Device.loaded(tools);
        assertTrue(Device.scripts().contains("window.receive275(\"init\",{},null)"));
        // Each entry is reply id, action and JSON arguments, separated by |, and replies are
        // matched by that id. The last three entries use a mid with a path segment, an unsupported
        // action and an unknown store; each answers with a null result and a message.
        String[] calls = {
                "me|me|{}",
                "o|overview|{mid:'S10'}",
                "b|busy|{mid:'S10',method:'PATCH',busy:true,minutes:30}",
                "s|staff|{mid:'S10',method:'PATCH',email:'eko@example.com'}",
                "q|qr|{mid:'S10',orderId:'o2'}",
                "f|finance|{mid:'S10'}",
                "x|overview|{mid:'../S9'}",
                "n|delete|{mid:'S10'}",
                "y|overview|{mid:'S404'}"};
        for (String call : calls) {
            String[] part = call.split("\\|");
            Device.call(tools, "Tools275", "call", part[0], part[1], new JSONObject(part[2]).toString());
            Device.until(() -> reply("window.receive275(\"" + part[0] + "\"") != null);
        }
        assertTrue(reply("window.receive275(\"me\"").contains("{\"id\":\"S10\",\"name\":\"Sate Joko\",\"role\":\"owner\""));
        // Only the SEARCHING order counts as active, and finance reports net 85000, the same
        // figure as the withdrawal balance.
        assertTrue(reply("window.receive275(\"o\"").contains("\"activeOrders\":1"));
        assertTrue(Device.read("merchantTools275/S10/busy").getBoolean("busy"));
        assertTrue(Device.read("merchantTools275/S10/staff").toString().contains("eko@example.com"));
        assertTrue(reply("window.receive275(\"q\"").contains("\"image\":\"data:image\\/png;base64,"));
        assertTrue(reply("window.receive275(\"f\"").contains("\"net\":85000"));
        assertTrue(reply("window.receive275(\"x\"").endsWith("null,\"Pilih toko terlebih dahulu.\")"));
        assertTrue(reply("window.receive275(\"n\"").endsWith("null,\"Menu tidak didukung\")"));
        assertTrue(reply("window.receive275(\"y\"").endsWith("null,\"Akses toko ditolak.\")"));

        Device.call(tools, "Tools275", "print");
        assertNull(reply("window.receive275(\"print\""));
        // Export asks the system to create a document. The test registers an output stream for the
        // chosen Uri and returns it as a successful result. The file written is the CSV text
        // prefixed with a UTF-8 byte order mark.
        Device.call(tools, "Tools275", "exportCsv", "tanggal,pesanan\n2026-12-16,2");
        ShadowActivity.IntentForResult save = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
        Uri file = Uri.parse("content://downloads/laporan.csv");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(main.getContentResolver()).registerOutputStream(file, written);
        shadowOf(main).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(file));
        Device.until(() -> reply("window.receive275(\"export\"") != null);
        assertEquals("\ufefftanggal,pesanan\n2026-12-16,2", written.toString(StandardCharsets.UTF_8.name()));
        assertEquals("window.receive275(\"export\",{\"saved\":true},null)", reply("window.receive275(\"export\""));
    }

    @Test public void promosAndReviewsPages() throws Exception {
        Device.call(home, "Growth275", "openPromos");
        WebView promos = dialogPage();
        // Promos and ratings share one asset, chosen by a page parameter, and answer through
        // receive276.
        assertEquals("file:///android_asset/merchant277.html?page=promos", shadowOf(promos).getLastLoadedUrl());
        Device.call(promos, "Tools276", "call", "p1", "promos", "{\"mid\":\"S10\",\"method\":\"PATCH\",\"title\":\"Hemat 10%\",\"percent\":10,\"active\":true}");
        Device.until(() -> reply("window.receive276(\"p1\"") != null);
        assertTrue(reply("window.receive276(\"p1\"").contains("\"title\":\"Hemat 10%\""));

        Device.call(home, "Growth275", "openReviews");
        WebView reviews = dialogPage();
        assertEquals("file:///android_asset/merchant277.html?page=reviews", shadowOf(reviews).getLastLoadedUrl());
        // The reply is written onto the stored r1 entry, and the average of 4 comes from the
        // single seeded rating.
        Device.call(reviews, "Tools276", "call", "v1", "reviewReply", "{\"mid\":\"S10\",\"method\":\"PATCH\",\"id\":\"r1\",\"reply\":\"Terima kasih\"}");
        Device.until(() -> reply("window.receive276(\"v1\"") != null);
        assertEquals("Terima kasih", Device.read("merchantTools275/S10/reviews/r1").getString("reply"));
        assertTrue(reply("window.receive276(\"v1\"").contains("\"average\":4"));
    }

    @Test public void catalogWritesGoThroughTheWorkerWithTheSessionOfTheUrl() throws Exception {
        String token = main.auth.token;
        // catalogTransport returns null for requests it does not take over: a GET, another host,
        // or a path outside merchantMenus. A menu PATCH carrying the session token is written and
        // answered with status 200.
        assertNull(Hub.catalogTransport("GET", "https://catalog-db.example/merchantMenus/S10/m1.json?auth=" + token, null, "merchant"));
        assertNull(Hub.catalogTransport("PATCH", "https://other.example/merchantMenus/S10/m1.json?auth=" + token, "{}", "merchant"));
        assertNull(Hub.catalogTransport("PATCH", "https://catalog-db.example/orders/o1.json?auth=" + token, "{}", "merchant"));
        String[] saved = Hub.catalogTransport("PATCH", "https://catalog-db.example/merchantMenus/S10/m1.json?auth=" + token,
                "{\"name\":\"Sate Ayam\"}", "merchant");
        assertEquals("200", saved[0]);
        assertEquals("Sate Ayam", Device.read("merchantMenus/S10/m1").getString("name"));
        // Without an auth parameter the call throws. The AssertionError is an Error, so the catch
        // for Exception does not swallow it when nothing is thrown.
        try {
            Hub.catalogTransport("PATCH", "https://catalog-db.example/merchantMenus/S10/m1.json", "{}", "merchant");
            throw new AssertionError();
        } catch (Exception expected) {
            assertEquals("Sesi Merchant belum tersedia.", expected.getMessage());
        }
    }
}
