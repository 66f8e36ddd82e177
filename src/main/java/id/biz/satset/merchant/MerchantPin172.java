/*
 * Fetches and shows the pickup PIN for an order. `load` reads the signed-in uid and token by
 * reflection from the activity's `auth` field and shows a non-cancellable progress dialog. It then
 * requests the PIN over HTTPS on a background thread. Back on the UI thread it shows either the
 * six-digit PIN or an error message, but only if the same account is still signed in. `PinLoader`
 * starts `load` from a dialog button, and `decorate` forwards order-dialog decoration to `Hub`.
 */
package id.biz.satset.merchant;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import id.biz.satset.growth.Hub;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public final class MerchantPin172 {
    /**
     * Looks only at fields declared on the exact runtime class, not inherited ones, and throws
     * `NoSuchFieldException` otherwise.
     */
    private static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }


    static void load(final Activity activity, final String id) {
        final String owner;
        final String token;
        try {
            Object auth = field(activity, "auth");
            owner = String.valueOf(field(auth, "uid"));
            token = String.valueOf(field(auth, "token"));
            if (owner.isEmpty() || token.isEmpty()) throw new Exception();
        } catch (Exception e) {
            new AlertDialog.Builder(activity).setMessage("Masuk kembali untuk melihat PIN.")
                    .setPositiveButton("Tutup", null).show();
            return;
        }
        final ProgressDialog progress = new ProgressDialog(activity);
        progress.setMessage("Memuat PIN pengambilan…");
        // The dialog cannot be cancelled, so it closes only in the UI callback below.
        progress.setCancelable(false);
        progress.show();
        new Thread(() -> {
            String message;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(
                        "https://payments.example/v1/orders/" + id + "/pin").openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(20000);
                // Redirects are not followed, so a 3xx status is handled like any other non-200
                // response.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Authorization", "Bearer " + token);
                try {
                    int status = connection.getResponseCode();
                    // For errors the body is still read, so the server's "error" text can be
                    // shown.
                    InputStream input = status == 200 ? connection.getInputStream() : connection.getErrorStream();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    if (input != null) {
                        try {
                            byte[] buffer = new byte[2048];
                            for (int read; (read = input.read(buffer)) != -1; ) {
                                // Responses above 8192 bytes in total are rejected while reading.
                                if (bytes.size() + read > 8192) throw new Exception("Respons tidak valid.");
                                bytes.write(buffer, 0, read);
                            }
                        } finally {
                            input.close();
                        }
                    }
                    JSONObject json = new JSONObject(new String(bytes.toByteArray(), "UTF-8"));
                    if (status != 200) throw new Exception(json.optString("error", "PIN belum tersedia."));
                    String pin = json.getString("pin");
                    // The PIN must be exactly six digits.
                    if (!pin.matches("[0-9]{6}")) throw new Exception("PIN belum valid.");
                    message = pin + "\n\nBerikan PIN kepada driver setelah driver sampai dan pesanan siap diambil.\nPesanan: " + id;
                } finally {
                    connection.disconnect();
                }
            } catch (Exception e) {
                // The exception message is shown to the user as is, or a default text when it is
                // null.
                message = e.getMessage() == null ? "PIN belum dapat dimuat. Coba lagi." : e.getMessage();
            }
            final String text = message;
            activity.runOnUiThread(new Runnable() {
                @Override public void run() {
                    try {
                        progress.dismiss();
                        if (activity.isFinishing()) return;
                        // Auth is read again so the PIN is not shown if a different account signed
                        // in meanwhile; any reflection error drops the dialog silently.
                        if (!owner.equals(String.valueOf(field(field(activity, "auth"), "uid")))) return;
                        new AlertDialog.Builder(activity).setTitle("PIN pengambilan SatSet")
                                .setMessage(text).setPositiveButton("Tutup", null).show();
                    } catch (Exception ignore) {}
                }
            });
        }).start();
    }

    public static void decorate(Activity activity, AlertDialog.Builder builder, org.json.JSONObject order) {
        Hub.decorate(activity, builder, order);
    }

    static class PinLoader implements DialogInterface.OnClickListener {
        final Activity activity;
        final String id;

        PinLoader(Activity activity, String id) {
            this.activity = activity;
            this.id = id;
        }

        /**
         * Every button that has this listener loads the PIN; which button was pressed is ignored.
         */
        @Override public void onClick(DialogInterface dialog, int which) {
            MerchantPin172.load(activity, id);
        }
    }
}
