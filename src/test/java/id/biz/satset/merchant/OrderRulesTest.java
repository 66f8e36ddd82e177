/*
 * Plain JUnit checks of the static order rules, run with no activity, using JSON literals in the
 * lenient unquoted-key form org.json parses. readWith keeps its pause state between calls, so the
 * statements in that test depend on their order.
 */
package id.biz.satset.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.Test;

/** The order rules the home, the order list and the background sync rest on. */
public class OrderRulesTest {
    static JSONObject json(String text) {
        try { return new JSONObject(text); } catch (Exception e) { throw new AssertionError(e); }
    }

    @Test public void merchantStepsGoForwardOneAtATime() {
        // The current step is trimmed and case-folded, and blank behaves like SEARCHING, but the
        // target must match exactly. Skipping a step, repeating one, a lower-case target and a
        // null target are all refused.
        assertTrue(MerchantSync.allowed("", "MERCHANT_ACCEPTED"));
        assertTrue(MerchantSync.allowed(" searching ", "MERCHANT_ACCEPTED"));
        assertTrue(MerchantSync.allowed("MERCHANT_ACCEPTED", "PREPARING"));
        assertTrue(MerchantSync.allowed("preparing", "READY"));
        assertFalse(MerchantSync.allowed("SEARCHING", "PREPARING"));
        assertFalse(MerchantSync.allowed("READY", "READY"));
        assertFalse(MerchantSync.allowed("PREPARING", "ready"));
        assertFalse(MerchantSync.allowed("", null));
    }

    @Test public void phaseAndDisplayFollowTheTrip() {
        // A trimmed merchantStatus wins over status. Without it, status 'ready' maps to READY,
        // while a trip status such as ON_TRIP falls back to SEARCHING.
        assertEquals("PREPARING", MerchantSync.phase(json("{merchantStatus:' preparing ',status:'READY'}")));
        assertEquals("READY", MerchantSync.phase(json("{status:'ready'}")));
        assertEquals("SEARCHING", MerchantSync.phase(json("{status:'ON_TRIP'}")));
        // displayState prefers the trip status once the driver is on the way or done, but
        // SEARCHING yields to the merchant step.
        assertEquals("ON_TRIP", MerchantSync.displayState(json("{status:'ON_TRIP',merchantStatus:'READY'}")));
        assertEquals("COMPLETED", MerchantSync.displayState(json("{status:'completed',merchantStatus:'READY'}")));
        assertEquals("MERCHANT_ACCEPTED", MerchantSync.displayState(json("{status:'SEARCHING',merchantStatus:'MERCHANT_ACCEPTED'}")));
        assertTrue(MerchantSync.done(" selesai "));
        // Local words count as finished or cancelled, and cancelled is not a prefix match, as
        // CANCELLED_BY_X shows.
        assertTrue(MerchantSync.cancelled("Dibatalkan"));
        assertFalse(MerchantSync.cancelled("CANCELLED_BY_X"));
        // A negative foodTotal is clamped to 0, and cartTotal is read when foodTotal is absent.
        assertEquals(0, MerchantSync.shopTotal(json("{foodTotal:-5}")));
        assertEquals(9000, MerchantSync.shopTotal(json("{cartTotal:9000}")));
    }

    static void refused(String text, JSONObject live, JSONObject patch) {
        // Passes only if merge throws with a message containing the fragment. The assertion
        // message prints the real one.
        try { MerchantSync.merge(live, patch, "m1"); fail("expected " + text); }
        catch (Exception error) { assertTrue(error.getMessage(), error.getMessage().contains(text)); }
    }

    @Test public void mergeRefusesForeignClosedAndOutOfStepWrites() throws Exception {
        JSONObject live = json("{_id:'o1',merchantUid:'m1',status:'SEARCHING',foodTotal:1}");
        // A valid write returns a new object with the patch applied, _id dropped and updatedAt
        // added. live still holds _id, so the input is left as it was.
        JSONObject next = MerchantSync.merge(live, json("{merchantStatus:'MERCHANT_ACCEPTED'}"), "m1");
        assertEquals("MERCHANT_ACCEPTED", next.getString("merchantStatus"));
        assertFalse(next.has("_id"));
        assertTrue(next.has("updatedAt"));
        assertTrue(live.has("_id"));
        // The refusals, in order: another store's order, an order closed by status or by the
        // cancelled flag, a skipped step, a driver-owned status, and a cancel once pickedUpAt is
        // set or the trip has begun. A cancel before pickup still goes through.
        refused("bukan milik", json("{merchantUid:'m2'}"), json("{}"));
        refused("ditutup", json("{merchantUid:'m1',status:'DELIVERED'}"), json("{}"));
        refused("ditutup", json("{merchantUid:'m1',cancelled:true}"), json("{}"));
        refused("Tahap toko", live, json("{merchantStatus:'READY'}"));
        refused("mengikuti driver", live, json("{status:'COMPLETED'}"));
        refused("dibawa driver", json("{merchantUid:'m1',status:'SEARCHING',pickedUpAt:5}"), json("{status:'CANCELLED'}"));
        refused("dibawa driver", json("{merchantUid:'m1',status:'ON_TRIP'}"), json("{status:'CANCELLED'}"));
        assertEquals("CANCELLED", MerchantSync.merge(live, json("{status:'CANCELLED'}"), "m1").getString("status"));
    }

    /**
     * The third argument is the clock in ms. A plain failure at 1000 pauses /p1 until 31000, so
     * the read at 30999 throws a pause message without calling the loader. calls[0] staying at 1
     * proves this, and /p2 is unaffected.
     */
    @Test public void failedReadsPauseTheirPathOnly() throws Exception {
        int[] calls = {0};
        MerchantSync.Loader failing = () -> { calls[0]++; throw new IOException("offline"); };
        MerchantSync.Loader quota = () -> { calls[0]++; throw new IOException("Quota exceeded"); };
        MerchantSync.Loader ok = () -> { calls[0]++; return json("{a:1}"); };
        try { MerchantSync.readWith("/p1", "t", 1000, failing); fail(); } catch (IOException expected) {}
        try { MerchantSync.readWith("/p1", "t", 30_999, ok); fail(); } catch (IOException paused) {
            assertTrue(paused.getMessage().contains("dijeda"));
        }
        assertEquals(1, calls[0]);
        assertEquals(1, MerchantSync.readWith("/p2", "t", 2000, ok).getInt("a"));
        assertEquals(1, MerchantSync.readWith("/p1", "t", 31_000, ok).getInt("a"));
        // A failure whose message mentions quota pauses its path for 300000 ms instead of 30000.
        try { MerchantSync.readWith("/p3", "t", 0, quota); fail(); } catch (IOException expected) {}
        try { MerchantSync.readWith("/p3", "t", 299_999, ok); fail(); } catch (IOException paused) {}
        assertEquals(1, MerchantSync.readWith("/p3", "t", 300_000, ok).getInt("a"));
    }

    @Test public void gateRunsOneRequestAndBacksOffUpToAMinute() {
        // start refuses while a request is in flight even when its second argument is true. render
        // returns true once, then false.
        PriorityFix.Gate gate = new PriorityFix.Gate();
        assertTrue(gate.start(0, false));
        assertFalse(gate.start(0, true));
        assertTrue(gate.render());
        assertFalse(gate.render());
        long now = 0;
        // Each failed finish doubles the wait from 5000 ms up to a 60000 cap, and a start one
        // millisecond early is refused.
        long[] waits = {5000, 10000, 20000, 40000, 60000, 60000};
        for (long wait : waits) {
            gate.finish(now, false);
            assertFalse(gate.start(now + wait - 1, false));
            assertTrue(gate.start(now + wait, false));
            now += wait;
        }
        gate.finish(now, false);
        // After a failure, a true second argument skips the backoff, and a successful finish
        // clears the backoff so the next start passes at once. rank is case-sensitive.
        assertTrue(gate.start(now + 1, true));
        gate.finish(now + 1, true);
        assertTrue(gate.start(now + 1, false));
        assertEquals(3, PriorityFix.rank("READY"));
        assertEquals(-1, PriorityFix.rank("ready"));
    }

    @Test public void trackingNeedsALiveOrderAndARealFix() {
        // state gives 2 for no order or an ended one, 1 for a live order with a usable fix, and 0
        // for a live order whose position is 0,0 or not a number.
        assertEquals(2, TrackingFix.state(null));
        assertEquals(2, TrackingFix.state(new JSONObject()));
        assertEquals(2, TrackingFix.state(json("{status:' delivered ',driverLat:-6.2,driverLon:106.8}")));
        assertEquals(1, TrackingFix.state(json("{status:'ON_TRIP',driverLat:-6.2,driverLon:106.8}")));
        assertEquals(0, TrackingFix.state(json("{status:'ON_TRIP',driverLat:0,driverLon:0}")));
        assertEquals(0, TrackingFix.state(json("{status:'ON_TRIP',driverLat:'x',driverLon:106.8}")));
        // validCoordinates accepts a zero latitude on its own, so the 0,0 refusal comes from state
        // itself.
        assertTrue(TrackingFix.validCoordinates(0, 106.8));
        assertFalse(TrackingFix.validCoordinates(91, 0));
        // Tracking needs a non-blank driverUid. The last case, with Selesai as the store step and
        // no trip status, is refused.
        assertTrue(NotificationFix.trackingEligible(json("{driverUid:'d1',status:'ON_TRIP'}")));
        assertFalse(NotificationFix.trackingEligible(json("{driverUid:' ',status:'ON_TRIP'}")));
        assertFalse(NotificationFix.trackingEligible(json("{driverUid:'d1',merchantStatus:'Selesai'}")));
    }

    @Test public void notificationRoutesBelongToOneAccountAndStore() {
        // Each part is prefixed by its length, so a,bc and ab,c give different tags.
        assertEquals("satset-order:2:ab:1:c:o1", NotificationFix.notificationTag("ab", "c", "o1"));
        assertFalse(NotificationFix.notificationTag("a", "bc", "o").equals(NotificationFix.notificationTag("ab", "c", "o")));
        // A blank first account gives 0, a matching account and store give 1, and a different
        // store gives -1.
        assertEquals(0, NotificationFix.routeState("", "s", "u", "s"));
        assertEquals(1, NotificationFix.routeState("u", "s", "u", "s"));
        assertEquals(-1, NotificationFix.routeState("u", "s", "u", "s2"));
    }

    @Test public void orderQueriesAskForTheStoresOwnOrders() throws Exception {
        // The merchant id is quoted and form-encoded, a space becoming +. url adds .json to the
        // path and puts the encoded token before the path's own query. Null, empty and the text
        // null are rejected.
        assertEquals("/orders?orderBy=%22merchantUid%22&equalTo=%22a+b%22", MerchantBandwidth.orders("a b"));
        assertEquals("https://orders-store.example/orders.json?auth=t%2Bk&x=1", MerchantBandwidth.url("/orders?x=1", "t+k"));
        for (String bad : new String[]{null, "", "null"}) {
            try { MerchantBandwidth.orders(bad); fail(); } catch (IllegalStateException expected) {}
        }
    }

    @Test public void paymentLabelsReadEveryPlace() {
        // The label is found in paymentMethod, then in nested payment.method, or in a literal
        // dotted key. Known methods are normalised and an all-blank order gives Belum tercatat,
        // while label returns an unknown method untouched, padding included.
        assertEquals("QRIS Manual", PaymentLabels.fromOrder(json("{paymentMethod:'qris - manual'}")));
        assertEquals("Tunai", PaymentLabels.fromOrder(json("{paymentMethod:' ',payment:{method:'COD'}}")));
        assertEquals("Transfer", PaymentLabels.fromOrder(json("{'payment.method':'Transfer'}")));
        assertEquals("Belum tercatat", PaymentLabels.fromOrder(json("{payment:{method:' '}}")));
        assertEquals(" ovo ", PaymentLabels.label(" ovo "));
    }
}
