/*
 * Helpers for a service whose sync setup failed: logSync only logs the error and ignores the
 * service, while stopSync logs and then stops the service.
 */
package id.biz.satset.merchant;

import android.app.Service;
import android.util.Log;

/** Logs background synchronization failures. */
public final class Startup161 {
    private Startup161() {}

    public static void logSync(Service service, Throwable error) {
        Log.w("SatSetMerchant", "Order sync could not initialize", error);
    }

    public static void stopSync(Service service, Throwable error) {
        logSync(service, error);
        service.stopSelf();
    }
}
