/*
 * Exercises shared policy helpers as plain static calls: banner routing, URL vetting, eligibility
 * and archiving, access-failure wording, store blocking, order moves and fare pricing. Each test
 * builds its inputs from JSON literals through the local json helper. The helper turns a parse
 * error into AssertionError, so a malformed literal fails the test instead of passing as an
 * expected exception. The pricing test carries one order through applyShopping, SharedSync.total
 * and apply in turn, so its later assertions depend on the earlier steps.
 */
package id.biz.satset.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import id.biz.satset.common.BannerPolicy584;
import id.biz.satset.integration.SharedSync;
import id.biz.satset.pricing.FairTariff331;
import id.biz.satset.pricing.Pricing184;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Shared policies called as a library: banners, access errors, blocking, fares. */
public class PolicyRulesTest {
    /**
     * org.json's lenient parser lets the literals use unquoted keys and single quotes.
     */
    static JSONObject json(String text) {
        try { return new JSONObject(text); } catch (Exception e) { throw new AssertionError(e); }
    }

    @Test public void bannersAreForTheRoleSafeAndArchivedOnce() throws Exception {
        // A path with a driver segment gives driver, and a path with no role segment falls back to
        // customer.
        assertEquals("driver", BannerPolicy584.role("/a.merchant/b.driver"));
        assertEquals("customer", BannerPolicy584.role("/home"));
        assertTrue(BannerPolicy584.homeUrl("merchant", "file:///android_asset/storyboard.html"));
        // homeUrl needs an exact match, so appending a query string is enough to reject the URL.
        assertFalse(BannerPolicy584.homeUrl("merchant", "file:///android_asset/storyboard.html?x"));
        assertEquals("https://info.example/a", BannerPolicy584.url("https://info.example/a"));
        // Each of these comes back as an empty string: plain http, a leading space, a private IPv4
        // literal, embedded user info, a .local host and a bracketed IPv6 loopback.
        for (String bad : new String[]{"http://info.example", " https://a.example", "https://10.0.0.1/",
                "https://u@a.example/", "https://printer.local/", "https://[::1]/"}) {
            assertEquals(bad, "", BannerPolicy584.url(bad));
        }
        // Audience matching ignores case, banner:false opts out, and a true third argument
        // excludes even an empty banner.
        assertTrue(BannerPolicy584.eligible(json("{audience:'MERCHANT'}"), "merchant", false));
        assertFalse(BannerPolicy584.eligible(json("{audience:'driver'}"), "merchant", false));
        assertFalse(BannerPolicy584.eligible(json("{banner:false}"), "merchant", false));
        assertFalse(BannerPolicy584.eligible(json("{}"), "merchant", true));
        assertEquals("n1@7", BannerPolicy584.version("n1", json("{updatedAt:7}")));
        JSONArray archive = new JSONArray();
        // 120 distinct versions are added, then v119 arrives again at time 200. The archive stays
        // at 100 entries, newest first. The repeated version replaces its old entry instead of
        // adding one, which is why v118 sits directly behind it.
        for (int i = 0; i < 120; i++) archive = BannerPolicy584.archive(archive, json("{title:'t'}"), "v" + i, i);
        archive = BannerPolicy584.archive(archive, json("{title:'again'}"), "v119", 200);
        assertEquals(100, archive.length());
        assertEquals("again", archive.getJSONObject(0).getString("title"));
        assertEquals("v118", archive.getJSONObject(1).getString("version"));
        // record maps message to body, blanks a non-https link and cuts a 150-character title to
        // 100.
        JSONObject record = BannerPolicy584.record("n1", json("{message:'m',linkUrl:'http://x.example'}"));
        assertEquals("m", record.getString("body"));
        assertEquals("", record.getString("linkUrl"));
        assertEquals(100, BannerPolicy584.record("n", new JSONObject().put("title", "x".repeat(150))).getString("title").length());
    }

    @Test public void accessFailuresNameTheAreaAndTheCause() {
        // A 401 counts as a permission failure only when its text says so, and a 403 counts even
        // with empty text. Only the 401 asks for a token refresh.
        assertTrue(AccessPolicy125.permission(401, "Permission denied"));
        assertFalse(AccessPolicy125.permission(401, "expired"));
        assertTrue(AccessPolicy125.permission(403, ""));
        assertTrue(AccessPolicy125.refresh(401, ""));
        assertFalse(AccessPolicy125.refresh(403, ""));
        // The area comes from the path and the cause from status and text. The session cause is
        // matched without case, and a null path with status 500 gets the general message.
        String orders = AccessPolicy125.failure(403, "", "/orders/o1");
        assertTrue(orders.contains("pesanan") && orders.contains("[ACCESS-403]"));
        assertTrue(AccessPolicy125.failure(401, "Token EXPIRED", "/merchants/m").contains("[AUTH-SESSION]"));
        assertTrue(AccessPolicy125.failure(401, "firebase_auth_rejected", null).contains("[AUTH-WORKER]"));
        assertTrue(AccessPolicy125.failure(500, "x", null).contains("aplikasi"));
    }

    @Test public void blockedStoresAndDepartureRules() throws Exception {
        // A missing store record counts as blocked, and status text is trimmed and compared
        // without case.
        assertTrue(SharedSync.blocked(null));
        assertTrue(SharedSync.blocked(json("{approved:false}")));
        assertTrue(SharedSync.blocked(json("{registrationStatus:' pending_review '}")));
        assertFalse(SharedSync.blocked(json("{status:'APPROVED'}")));
        assertTrue(SharedSync.adminAllowed(Boolean.TRUE));
        assertTrue(SharedSync.adminAllowed(json("{role:'super_admin'}")));
        assertFalse(SharedSync.adminAllowed(json("{isAdmin:true,adminDisabled:true}")));
        // adminAllowed takes a Boolean or a JSON record but not the string true, and adminDisabled
        // overrides isAdmin.
        assertFalse(SharedSync.adminAllowed("true"));
        assertTrue(SharedSync.canMove(json("{merchantUid:'m',status:'COMPLETED'}"), "accept"));
        // Departure reads the merchant-side fields: merchantStatus ready in any case, or
        // merchantReady true.
        assertTrue(SharedSync.canMove(json("{merchantUid:'m',merchantStatus:'ready'}"), "depart"));
        assertTrue(SharedSync.canMove(json("{merchantUid:'m',merchantReady:true}"), "depart"));
        // Departure throws IOException for a cancelled order even when the merchant is READY. It
        // also throws when merchantStatus says PREPARING, even though the top-level status says
        // READY.
        for (String order : new String[]{"{merchantUid:'m',status:'CANCELLED',merchantStatus:'READY'}",
                "{merchantUid:'m',merchantStatus:'PREPARING',status:'READY'}"}) {
            try { SharedSync.canMove(json(order), "depart"); fail(order); } catch (IOException expected) {}
        }
    }

    @Test public void faresGrossUpTheNetAndPriceFoodOrdersOnce() throws Exception {
        assertEquals("jastip", FairTariff331.service("Ojek titip"));
        assertEquals("food", FairTariff331.service("Paket makan"));
        try { FairTariff331.service(null); fail(); } catch (IllegalArgumentException expected) {}
        assertEquals(8696, Pricing184.fare(4, "ride"));
        assertEquals(8152, FairTariff331.fare(3, "food"));
        assertEquals(10543, FairTariff331.fare(4, "food"));
        try { FairTariff331.fare(-1, "food"); fail(); } catch (IllegalArgumentException expected) {}
        assertEquals(500, FairTariff331.discount(900));
        JSONObject order = json("{service:'food',distance:2,fare:8152,foodTotal:50000,merchantUid:'m1',voucher:'x'}");
        // The food order is priced in place: 7500 is 15% of the 50000 food total and the merchant
        // keeps the other 42500. customerTotal 59152 is 1000 above food total plus fare (58152),
        // and the voucher field is dropped.
        assertTrue(FairTariff331.applyShopping(order));
        assertEquals(7500, order.getLong("merchantCommission"));
        assertEquals(42500, order.getLong("merchantIncome"));
        assertEquals(59152, order.getLong("customerTotal"));
        assertEquals(652, order.getLong("driverCommission"));
        assertFalse(order.has("voucher"));
        assertEquals(59152, SharedSync.total(order));
        // Once the order is priced, apply keeps even an edited fare of 1, so pricing happens only
        // once.
        FairTariff331.apply(order.put("fare", 1));
        assertEquals(1, order.getLong("fare"));
        // An unpriced food order whose fare disagrees with the computed one is refused, and so is
        // a ride that carries a merchantUid.
        try { FairTariff331.apply(json("{service:'food',distance:2,fare:9000}")); fail(); }
        catch (IllegalArgumentException changed) { assertTrue(changed.getMessage().contains("Tarif berubah")); }
        try { FairTariff331.apply(json("{service:'ride',distance:1,fare:8696,merchantUid:'m1'}")); fail(); }
        catch (IllegalArgumentException foodOnly) { assertTrue(foodOnly.getMessage().contains("Food")); }
        assertFalse(FairTariff331.applyShopping(json("{service:'ride'}")));
    }
}
