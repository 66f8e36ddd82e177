/*
 * Runs as a foreground service that keeps merchant orders and store data syncing in the
 * background. During startup it reads the store id, creates notification channels, shows the
 * ongoing notification and queues the sync on a single-thread executor. The sync, polling,
 * follow-up and order-notification work is delegated to `PriorityFix`, `FollowupFix` and
 * `NotificationFix`, which receive this service. Startup errors go to `Startup161`, which stops
 * the sync or logs the error instead of crashing the service.
 */
package id.biz.satset.merchant;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import id.biz.satset.merchant.compat.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MerchantOrderService extends Service {
    /**
     * Main-thread handler; `onDestroy` removes any pending `poll` callbacks from it.
     */
    final Handler h = new Handler(Looper.getMainLooper());
    /**
     * A single worker runs background tasks one at a time; `shutdownNow` in `onDestroy` interrupts
     * it.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    SharedPreferences sp;
    /**
     * Stays empty until `initService` reads the account preferences.
     */
    String merchantId = "";
    FirebaseRest.Auth auth;

    @Override public void onCreate() {
        // Startup failures stop the sync instead of crashing the service.
        try {
            initService();
        } catch (RuntimeException | LinkageError e) {
            Startup161.stopSync(this, e);
        }
    }

    private void initService() {
        // Calling `super.onCreate` here places it inside the guarded block too.
        super.onCreate();
        sp = getSharedPreferences("merchant", MODE_PRIVATE);
        SharedPreferences account = getSharedPreferences("merchantAccount", MODE_PRIVATE);
        // The store the app signed in with: the resolved store id, else the account uid.
        merchantId = account.getString("resolvedMerchantId113", account.getString("uid", ""));
        channels();
        // Tapping the notification opens `MainActivity`; FLAG_IMMUTABLE is required for
        // PendingIntents on newer Android versions.
        PendingIntent open = PendingIntent.getActivity(this, 31, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The foreground notification uses the "merchant_sync" channel, which `channels()` has
        // just created.
        startForeground(212,
                new Notification.Builder(this, "merchant_sync").setSmallIcon(R.drawable.ic_app)
                .setContentTitle("SatSet Merchant aktif")
                .setContentText("Pesanan dan toko tersinkron di latar belakang").setOngoing(true)
                .setContentIntent(open).build());
        // Sync starts off the main thread, and its startup errors are only logged, so the
        // foreground service keeps running.
        io.execute(() -> {
            try {
                startSync();
            } catch (RuntimeException | LinkageError e) {
                Startup161.logSync(this, e);
            }
        });
    }

    void channels() {
        // Notification channels exist only from API 26, so older versions skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("merchant_sync", "Sinkronisasi Merchant",
                    NotificationManager.IMPORTANCE_LOW));
            NotificationChannel orders = new NotificationChannel("merchant_orders", "Pesanan Baru",
                    NotificationManager.IMPORTANCE_HIGH);
            orders.enableVibration(true);
            // New-order alerts use the default ringtone, with no audio attributes.
            orders.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), null);
            manager.createNotificationChannel(orders);
        }
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable failure) throws T {
        throw (T) failure;
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, and the intent may
     * then be null.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) { return START_STICKY; }

    @Override public void onDestroy() {
        h.removeCallbacks(poll);
        io.shutdownNow();
        super.onDestroy();
    }

    /**
     * Keeps the last nine characters, so "abcdefghijkl" becomes "defghijkl"; ids of nine
     * characters or fewer are returned unchanged.
     */
    String shortId(String id) { return id.length() > 9 ? id.substring(id.length() - 9) : id; }

    private void startSync() {
        PriorityFix.serviceStart(this);
    }

    void check() {
        FollowupFix.service(this);
    }

    void notifyOrder(String id) {
        try {
            NotificationFix.postId(this, id);
        } catch (Throwable failure) {
            // Any failure from `NotificationFix`, checked ones included, reaches the caller
            // unchanged.
            throw rethrow(failure);
        }
    }

    /**
     * Each tick hands the service to `PriorityFix.serviceTick`.
     */
    final Runnable poll = new Runnable() {
        private void checkOrders() {
            check();
        }
        @Override public void run() {
            PriorityFix.serviceTick(MerchantOrderService.this);
        }
    };

}
