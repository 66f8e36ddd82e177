/*
 * Restores a merchant's store profile after sign-in and decides which screen the activity shows
 * next. The profile read through ProfileRest122 must be non-empty, and GoogleStorePolicy120.owner
 * must report the uid saved in the merchantAccount preferences as its owner. A READY profile is
 * copied into the merchant preferences and passed to onRestored122, and any other state goes to
 * onPending122 with a reason text. Any failure shows a blocking dialog whose buttons retry, reopen
 * sign-in or close the app.
 */
package id.biz.satset.merchant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONObject;

public final class Restore122 {
    /**
     * Does network work and reports back with runOnUiThread, so it runs off the main thread; every
     * callback is skipped if the activity is finishing or destroyed.
     */
    public static void run(Activity activity, final String uid, final String bearer) {
        try {
            JSONObject profile = ProfileRest122.read(uid, bearer);
            if (profile.length() == 0) {
                throw new IllegalStateException(
                        "Profil resto belum ditemukan. Masuk kembali dengan Google untuk memeriksa akun."
                                + " [RESTORE-NOTFOUND]");
            }
            String accountUid = activity.getSharedPreferences("merchantAccount", Activity.MODE_PRIVATE)
                    .getString("uid", "");
            // An empty saved uid always fails this check, even when the profile owner is also
            // empty.
            if (accountUid.isEmpty() || !accountUid.equals(GoogleStorePolicy120.owner(profile))) {
                throw new IllegalStateException(
                        "Profil resto tidak cocok dengan sesi pemilik. Masuk kembali dengan Google."
                                + " [RESTORE-OWNER]");
            }
            String state = ProfileRest122.state(profile);
            if ("READY".equals(state)) {
                SharedPreferences.Editor editor = activity
                        .getSharedPreferences("merchant", Activity.MODE_PRIVATE).edit();
                // Only keys present in the profile are written, so an absent key keeps its earlier
                // saved value; apply writes asynchronously.
                for (String key : new String[]{"name", "address", "hours", "logo", "merchantType"}) {
                    if (profile.has(key)) editor.putString(key, profile.optString(key));
                }
                editor.apply();
                activity.runOnUiThread(() -> {
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        ((Host) activity).onRestored122(profile);
                    }
                });
                return;
            }
            final String reason = profile.optString("reason",
                    profile.optString("rejectionReason", ""));
            // The reason falls back from reason to rejectionReason to an empty string; only
            // REJECTED gets the prefix, and the blocked flag is true only for DISABLED or
            // SUSPENDED.
            final String message = "REJECTED".equals(state)
                    ? "Pendaftaran ditolak. " + reason
                    : reason;
            activity.runOnUiThread(() -> {
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    ((Host) activity).onPending122(state, message,
                            "DISABLED".equals(state) || "SUSPENDED".equals(state));
                }
            });
        } catch (Exception error) {
            activity.runOnUiThread(() -> {
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    show(activity, error);
                }
            });
        }
    }

    public static void show(Activity activity, Exception error) {
        // The dialog cannot be cancelled, so the user must pick one of the three buttons.
        new AlertDialog.Builder(activity)
                .setTitle("Data resto belum dapat dimuat")
                .setMessage(RegistrationNetwork118.safeError(error))
                .setCancelable(false)
                .setPositiveButton("Coba lagi", (dialog, which) ->
                        ((Host) activity).onRetryRestore122())
                .setNeutralButton("Masuk Google", (dialog, which) ->
                        activity.startActivity(new Intent().setClassName(activity,
                                "id.biz.satset.merchant.MerchantGoogleActivity")))
                .setNegativeButton("Tutup aplikasi",
                        (dialog, which) -> activity.finish())
                .show();
    }

    public interface Host {
        void onRetryRestore122();
        void onRestored122(JSONObject profile);
        void onPending122(String status, String reason, boolean blocked);
    }
}
