/*
 * Runs the session and read layer under Robolectric against a fake transport installed in @Before
 * and restored in @After. The fake logs each request as method and URL in sent and serves queued
 * answers in order. When the queue is empty it falls back to a 200 body with one SEARCHING order.
 * Each test queues exactly the answers its calls consume and counts requests through sent. Setup
 * also clears the read cache and stores an account whose token stays valid for 3,000,000 ms.
 */
package id.biz.satset.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The session and read rules every job rests on: token refresh, retries, the order-query cache. */
@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest {
    final List<String> sent = new ArrayList<>();
    final List<SessionFix.Response> answers = new ArrayList<>();
    SessionFix.Transport original;
    SharedPreferences account;

    @Before public void fakeServer() {
        original = SessionFix.transport;
        SessionFix.transport = (method, url, body, headers) -> {
            sent.add(method + " " + url);
            return answers.isEmpty() ? new SessionFix.Response(200, "{\"o1\":{\"status\":\"SEARCHING\"}}", null) : answers.remove(0);
        };
        Context app = RuntimeEnvironment.getApplication();
        SessionFix.initialize(app);
        // Clearing the cache keeps entries left by an earlier test from hiding requests.
        MerchantBandwidth.invalidate();
        account = app.getSharedPreferences("merchantAccount", Context.MODE_PRIVATE);
        account.edit().putString("uid", "u1").putString("idToken", "t1").putString("refreshToken", "r1")
                .putLong("expiry", System.currentTimeMillis() + 3_000_000L).commit();
    }

    @After public void realServer() {
        SessionFix.transport = original;
    }

    @Test public void nearExpiryRefreshesOnceAndARevokedRefreshSignsOut() throws Exception {
        assertEquals("t1", SessionFix.session(RuntimeEnvironment.getApplication())[1]);
        // An expiry 30 seconds away is close enough to refresh. The stored expiry then lands 50 to
        // 60 seconds ahead even though the answer said 9.
        account.edit().putLong("expiry", System.currentTimeMillis() + 30_000L).commit();
        answers.add(new SessionFix.Response(200, "{\"user_id\":\"u1\",\"id_token\":\"t2\",\"refresh_token\":\"r2\",\"expires_in\":\"9\"}", null));
        assertEquals("t2", SessionFix.session(RuntimeEnvironment.getApplication())[1]);
        assertTrue(sent.get(0).startsWith("POST https://securetoken.googleapis.com/v1/token"));
        assertEquals("r2", account.getString("refreshToken", ""));
        long expiry = account.getLong("expiry", 0) - System.currentTimeMillis();
        assertTrue(expiry > 50_000 && expiry <= 60_000);

        // An expired token whose refresh is rejected throws and clears the stored uid, signing the
        // account out.
        account.edit().putLong("expiry", 0).commit();
        answers.add(new SessionFix.Response(400, "{\"error\":{\"message\":\"INVALID_REFRESH_TOKEN\"}}", null));
        try { SessionFix.session(RuntimeEnvironment.getApplication()); fail(); } catch (IllegalStateException expected) {}
        assertEquals("", account.getString("uid", ""));
    }

    @Test public void aRejectedTokenIsRefreshedAndTriedOnceMore() throws Exception {
        // Queue order matters here. The 401 triggers a refresh that consumes the second answer,
        // and the retry consumes the third and carries the new token t3.
        answers.add(new SessionFix.Response(401, "{\"error\":\"Permission denied\"}", null));
        answers.add(new SessionFix.Response(200, "{\"user_id\":\"u1\",\"id_token\":\"t3\",\"refresh_token\":\"r3\"}", null));
        answers.add(new SessionFix.Response(200, "{\"name\":\"Toko\"}", null));
        assertEquals("Toko", SessionFix.getRaw("/merchants/m1", null).getString("name"));
        assertEquals("GET https://merchant-rtdb.example/merchants/m1.json?auth=t3", sent.get(2));

        // A 412 on a write and a 403 on a read both become IllegalStateException with a readable
        // message.
        answers.add(new SessionFix.Response(412, "", null));
        try { SessionFix.put("/orders/o1", null, new org.json.JSONObject()); fail(); }
        catch (IllegalStateException changed) { assertTrue(changed.getMessage().startsWith("Data pesanan atau toko sudah berubah")); }
        answers.add(new SessionFix.Response(403, "", null));
        try { SessionFix.getRaw("/orders/o1", null); fail(); }
        catch (IllegalStateException denied) { assertTrue(denied.getMessage().contains("[ACCESS-403]")); }
    }

    @Test public void orderQueriesAreCachedBrieflyPerSessionAndPath() throws Exception {
        String query = MerchantBandwidth.orders("m1");
        MerchantBandwidth.read(query, "t1");
        // Changing the returned object leaves the cached entry untouched, and the repeated read
        // sends nothing.
        MerchantBandwidth.read(query, "t1").put("changed", true);
        assertEquals(1, sent.size());
        assertTrue(!MerchantBandwidth.read(query, "t1").has("changed"));
        // The cache key includes the token, and store paths are not cached, so these reads bring
        // the count from 1 to 4.
        MerchantBandwidth.read(query, "other");
        MerchantBandwidth.read("/merchants/m1", "t1");
        MerchantBandwidth.read("/merchants/m1", "t1");
        assertEquals(4, sent.size());
        // A write clears the cache, so the patch and the next query read add two requests.
        SessionFix.patch("/merchants/m1", null, new org.json.JSONObject());
        MerchantBandwidth.read(query, "t1");
        assertEquals(6, sent.size());
        // Seventeen new queries overflow the 16-entry cap, and the oldest entry, t1 with the first
        // query, is evicted.
        for (int i = 0; i < 17; i++) MerchantBandwidth.read(MerchantBandwidth.orders("s" + i), "t1");
        assertEquals(16, MerchantBandwidth.cache.size());
        assertTrue(!MerchantBandwidth.cache.containsKey("t1|" + query));
    }
}
