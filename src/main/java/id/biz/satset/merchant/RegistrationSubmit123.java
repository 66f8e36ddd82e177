/*
 * Submits a merchant registration and sends the outcome back to the activity's UI thread. The
 * request body is first extended by Registration235.augment and then given the phone, name and
 * merchant type. It goes through RegistrationTransport123 with the auth object's idToken. A reply
 * counts as success only when it has a profile, an id and saved set to true. Success dismisses the
 * progress dialog and passes auth, profile and draft id to the activity as a
 * GoogleRouting120.Host; any failure leaves the dialog open, makes it usable again and shows the
 * error.
 */
package id.biz.satset.merchant;

import android.app.Activity;
import android.app.AlertDialog;

import org.json.JSONObject;

public final class RegistrationSubmit123 {
    /**
     * Blocks on the network call, so it must run off the main thread; both outcomes are posted
     * back with runOnUiThread, and the activity passed in must implement GoogleRouting120.Host.
     */
    public static void run(Activity activity, final String phone, final JSONObject auth,
                           final String name, final String type, final AlertDialog progress) {
        try {
            final JSONObject reply = RegistrationTransport123.call("merchant", "merchantRegistration123/submit",
                    "POST", Registration235.augment(activity, new JSONObject())
                            .put("phone", phone).put("name", name).put("merchantType", type),
                    auth.getString("idToken"));
            final JSONObject profile = reply.getJSONObject("profile");
            final String draftId = reply.getString("id");
            if (!reply.optBoolean("saved")) {
                throw new IllegalStateException("Pengajuan belum terkonfirmasi. Muat ulang status.");
            }
            activity.runOnUiThread(() -> {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                progress.dismiss();
                ((GoogleRouting120.Host) activity).onStoreReady120(auth, profile, draftId);
            });
        } catch (Exception error) {
            activity.runOnUiThread(() -> {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                progress.setCancelable(true);
                if (progress.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
                    progress.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }
                if (progress.getButton(AlertDialog.BUTTON_NEGATIVE) != null) {
                    progress.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                }
                new AlertDialog.Builder(activity)
                        .setTitle("Pendaftaran belum berhasil")
                        .setMessage(RegistrationNetwork118.safeError(error))
                        .setPositiveButton("Kembali ke formulir", null)
                        .show();
            });
        }
    }

}
