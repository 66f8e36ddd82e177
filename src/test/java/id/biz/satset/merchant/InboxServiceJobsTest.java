/*
 * Checks the notification inbox dialog and the background order sync against the stub backend.
 * Setup empties the tree, clears the recorded scripts, saves a signed-in session for store S9 and
 * writes that store. The inbox page gets its list as a script of the form receive({"items":...});
 * inbox() parses the latest such script, and openInbox clears the record first, so a stale list
 * cannot satisfy the wait. The service test runs MerchantOrderService, waits for notifications
 * tagged with NotificationFix.notificationTag, then sends the tap's saved intent to a
 * MainActivity.
 */
package id.biz.satset.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The notification inbox, the background order sync and its notification. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.RecordingWebView.class)
public class InboxServiceJobsTest {
    /**
     * The signed-in owner's localId; it becomes the store's ownerUid and is part of each
     * notification tag.
     */
    String uid;

    @After public void settle() throws Exception {
        Device.settle();
    }

    @Before public void ownerWithAStore() throws Exception {
        Device.backend();
        Device.scripts().clear();
        uid = Device.session("owner-9", "indah@example.com", "S9").getString("localId");
        Device.database("PUT", "merchants/S9", new JSONObject().put("ownerUid", uid).put("name", "Toko Indah").put("approved", true));
    }

    MainActivity home() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.until(() -> Device.content(main) instanceof WebView);
        return main;
    }

    /**
     * The last matching script wins because each delivery replaces the list. substring(8, length -
     * 1) removes the eight characters of "receive(" and the closing ")", which leaves the JSON
     * object.
     */
    static JSONArray inbox() throws Exception {
        String found = null;
        synchronized (Device.scripts()) {
            for (String script : Device.scripts()) if (script.startsWith("receive({\"items\"")) found = script;
        }
        return found == null ? null : new JSONObject(found.substring(8, found.length() - 1)).getJSONArray("items");
    }

    /**
     * The dialog is awaited until it shows and holds a WebView; finishing that page's load makes
     * it ask for its list.
     */
    WebView openInbox(MainActivity main) throws Exception {
        Device.scripts().clear();
        Device.open(main, "notifications");
        Device.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !Device.views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class).isEmpty());
        WebView page = Device.views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class).get(0);
        Device.loaded(page);
        Device.until(() -> inbox() != null);
        return page;
    }

    @Test public void inboxListsMerchantNoticesNewestFirstAndForgetsDeletedOnes() throws Exception {
        // n1 is a general announcement (createdAt 10); among the targeted ones, n2 is for
        // merchants (30), n3 is for drivers only (40) and n4 has no audience (20). The expected
        // list is n2, n4, n1: newest first, without the driver notice.
        Device.database("PUT", "announcements", new JSONObject()
                .put("n1", new JSONObject().put("title", "Jadwal libur").put("message", "Libur nasional").put("createdAt", 10)));
        Device.database("PUT", "targetAnnouncements", new JSONObject()
                .put("n2", new JSONObject().put("title", "Promo merchant").put("audience", "merchant").put("createdAt", 30))
                .put("n3", new JSONObject().put("title", "Info driver").put("audience", "driver").put("createdAt", 40))
                .put("n4", new JSONObject().put("title", "Untuk semua").put("createdAt", 20)));
        MainActivity main = home();
        WebView page = openInbox(main);
        // The loaded page must call back through the SatSetInbox bridge.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("SatSetInbox.action"));
        JSONArray items = inbox();
        assertEquals(3, items.length());
        assertEquals("n2", items.getJSONObject(0).getString("_id"));
        assertEquals("n4", items.getJSONObject(1).getString("_id"));
        assertEquals("n1", items.getJSONObject(2).getString("_id"));

        // "detail" opens a dialog that shows the notice's title.
        Device.call(page, "SatSetInbox", "action", "detail", "n4");
        assertTrue(Device.shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Untuk semua"));
        ShadowDialog.getLatestDialog().dismiss();

        // "delete" asks for confirmation first; the list shrinks to two only after the positive
        // button is pressed, and a toast confirms.
        Device.call(page, "SatSetInbox", "action", "delete", "n2");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.until(() -> inbox().length() == 2);
        assertEquals("Notifikasi berhasil dihapus.", ShadowToast.getTextOfLatestToast());

        // Closing dismisses the inbox dialog. Opening it again still lists two, so the deletion
        // holds; "deleteAll" with confirmation then empties the list.
        Dialog first = ShadowDialog.getLatestDialog();
        Device.call(page, "SatSetInbox", "close");
        assertFalse(first.isShowing());
        page = openInbox(main);
        assertEquals(2, inbox().length());
        Device.call(page, "SatSetInbox", "action", "deleteAll", "");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.until(() -> inbox().length() == 0);
    }

    @Test public void serviceNotifiesEachNewOrderOnceAndItsTapOpensTheOrders() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        long now = System.currentTimeMillis();
        // o1 is a new searching order, o2 is already being prepared by the store, and o3 belongs
        // to another store.
        Device.database("PUT", "orders", new JSONObject()
                .put("o1", new JSONObject().put("merchantUid", "S9").put("status", "SEARCHING").put("createdAt", now))
                .put("o2", new JSONObject().put("merchantUid", "S9").put("status", "SEARCHING").put("merchantStatus", "PREPARING"))
                .put("o3", new JSONObject().put("merchantUid", "OTHER").put("status", "SEARCHING")));
        ServiceController<MerchantOrderService> controller = Robolectric.buildService(MerchantOrderService.class).create();
        MerchantOrderService service = controller.get();
        // The service is expected to take its store from the saved session.
        assertEquals("S9", service.merchantId);
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Tags combine the owner, the store and the order, so each order has its own notification
        // slot.
        String first = NotificationFix.notificationTag(uid, "S9", "o1"), next = NotificationFix.notificationTag(uid, "S9", "o5");
        Device.until(() -> shadowOf(manager).getNotification(first, 0) != null);
        Notification posted = shadowOf(manager).getNotification(first, 0);
        Device.database("PUT", "orders/o5", new JSONObject().put("merchantUid", "S9").put("status", "SEARCHING"));
        // ticking advances the app's clock by 250 ms per step, so the next poll comes due and
        // picks up o5.
        Device.ticking(() -> shadowOf(manager).getNotification(next, 0) != null);
        // Polls go on every 6 s; an order already told of is not posted again.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(13));
        // Gives the worker threads time to reply and runs what they post.
        for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
        // The same Notification object is still posted under o1's tag, so o1 was not posted again;
        // three notifications in all are expected.
        assertTrue(posted == shadowOf(manager).getNotification(first, 0));
        assertEquals(3, shadowOf(manager).getAllNotifications().size());
        controller.destroy();

        MainActivity main = home();
        // The tap's saved intent targets MainActivity. Delivering it opens the live orders view,
        // and the extra that marks it is cleared from the activity's intent.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertNull(Orders258.live.get(main));
        main.onNewIntent(tap);
        assertNotNull(Orders258.live.get(main));
        assertFalse(main.getIntent().getBooleanExtra(NotificationFix.EXTRA, false));

        // An order intent built for a different account is refused with a toast, and no orders
        // view is opened.
        MainActivity other = home();
        other.onNewIntent(NotificationFix.orderIntent(other, "S9", "someone-else", "o1"));
        assertEquals("Notifikasi berasal dari akun toko lain.", ShadowToast.getTextOfLatestToast());
        assertNull(Orders258.live.get(other));
    }
}
