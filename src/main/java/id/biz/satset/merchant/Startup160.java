/*
 * Starts the order synchronization service from a live activity, using startForegroundService on
 * Android 8.0 and later and startService before that. Nothing starts if the activity is finishing
 * or destroyed, and a start that fails with a reflection, state or security error is only logged.
 */
package id.biz.satset.merchant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/** Starts background synchronization only while the merchant activity is alive. */
public final class Startup160 {
    private Startup160() {}

    public static void startOrders(Activity activity, Intent intent) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Context.class.getMethod("startForegroundService", Intent.class)
                        .invoke(activity, intent);
            } else {
                activity.startService(intent);
            }
        } catch (ReflectiveOperationException | IllegalStateException | SecurityException error) {
            Log.w("SatSetMerchant", "Background order sync could not start", error);
        }
    }
}
