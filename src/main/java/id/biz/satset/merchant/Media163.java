/*
 * Reads the merchant id from the activity's merchantId field by reflection, fetches the store
 * record with the session token, and only when its ownerUid matches the session uid passes the
 * logo and banner values to StoryboardUI on the UI thread. show checks again that the activity is
 * alive and the same store and account are still active. Errors are logged, never thrown.
 */
package id.biz.satset.merchant;

import android.app.Activity;
import android.util.Log;

import java.lang.reflect.Field;

import org.json.JSONObject;

/** Loads the signed-in merchant's store logo and banner. */
final class Media163 {
    static void load(Activity activity) {
        try {
            String id = merchantId(activity);
            if (id == null || id.isEmpty()) return;
            String[] session = SessionFix.session(activity);
            // session[0] is used as the account uid and session[1] as the token for the read.
            if (session == null || session.length < 2 || session[0] == null || session[0].isEmpty() || session[1] == null || session[1].isEmpty()) return;
            // Only use the store record when it belongs to the signed-in account.
            JSONObject storefront = FirebaseRest.get("/merchants/" + id, session[1]);
            if (storefront == null || !session[0].equals(storefront.optString("ownerUid"))) return;
            String logo = storefront.optString("logo", "");
            String banner = storefront.optString("banner", "");
            activity.runOnUiThread(() -> show(activity, id, session[0], logo, banner));
        } catch (Exception | LinkageError error) {
            Log.w("SatSetMerchant", "Store images could not be loaded", error);
        }
    }

    private static void show(Activity activity, String id, String authenticatedUid, String logo, String banner) {
        try {
            // A store switch during the read also cancels display.
            if (activity.isFinishing() || activity.isDestroyed() || !id.equals(merchantId(activity))) return;
            // Skip if the signed-in account changed while the read was in flight.
            if (!authenticatedUid.equals(activity.getSharedPreferences("merchantAccount", Activity.MODE_PRIVATE).getString("uid", ""))) return;
            StoryboardUI.mediaLoaded(activity, "logo", logo);
            StoryboardUI.mediaLoaded(activity, "banner", banner);
        } catch (Exception | LinkageError error) {
            Log.w("SatSetMerchant", "Store images could not be displayed", error);
        }
    }

    /**
     * Throws if the activity class declares no such field; both callers catch this.
     */
    private static String merchantId(Activity activity) throws ReflectiveOperationException {
        Field field = activity.getClass().getDeclaredField("merchantId");
        field.setAccessible(true);
        return (String) field.get(activity);
    }

    private Media163() {}
}
