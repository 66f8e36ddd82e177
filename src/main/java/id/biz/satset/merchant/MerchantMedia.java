/*
 * Lets the merchant pick a store logo or banner image, shrink it into a small JPEG data URI and
 * save it on the store record. `choose` opens the system picker with a request code, and the
 * activity must pass its results to `onActivityResult`, which ignores codes it does not own. For a
 * picked image, a background thread encodes the image and reads the session and the activity's
 * `merchantId` field. It then loads the store record and patches it only if `ownerUid` matches the
 * session. Success and failure are both reported back on the UI thread.
 */
package id.biz.satset.merchant;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

public final class MerchantMedia {
    /**
     * Request codes that mark a result as a logo pick or a banner pick; `onActivityResult`
     * recognises only these two.
     */
    private static final int LOGO = 113, BANNER = 114;

    private MerchantMedia() {
    }

    public static void choose(Activity activity, String kind) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Any kind other than exactly "banner", null included, is picked as a logo.
        activity.startActivityForResult(Intent.createChooser(intent, "Pilih foto toko"),
                "banner".equals(kind) ? BANNER : LOGO);
    }

    /**
     * Returns false only for other request codes, so the caller can route them elsewhere; a
     * cancelled pick still returns true because the result was consumed.
     */
    public static boolean onActivityResult(Activity activity, int request, int result, Intent data) {
        if (request != LOGO && request != BANNER) return false;
        if (result != Activity.RESULT_OK || data == null || data.getData() == null) return true;
        Uri uri = data.getData();
        boolean banner = request == BANNER;
        Toast.makeText(activity, "Mengunggah foto toko…", Toast.LENGTH_SHORT).show();
        // Decoding, compression and both network calls run off the UI thread; any exception in the
        // chain ends in the same generic toast.
        new Thread(() -> {
            try {
                String image = encode(activity, uri, banner);
                String[] session = SessionFix.session(activity);
                // Reads a field declared on the activity's own runtime class; if that class has no
                // such field, the exception falls into the catch below.
                String id = (String) getField(activity, "merchantId");
                if (id == null || id.isEmpty()) throw new IllegalStateException("Masuk ke akun toko lebih dulu");
                Class<?> api = Class.forName("id.biz.satset.merchant.FirebaseRest");
                java.lang.reflect.Method get = api.getDeclaredMethod("get", String.class, String.class);
                get.setAccessible(true);
                // The record is fetched before writing so that ownership is checked against stored
                // data, using session[1] as the credential.
                JSONObject merchant = (JSONObject) get.invoke(null, "/merchants/" + id, session[1]);
                // A record without `ownerUid` gives "", so the patch is refused unless session[0]
                // is also empty.
                if (!session[0].equals(merchant.optString("ownerUid"))) {
                    throw new IllegalStateException("Akun ini tidak memiliki toko tersebut");
                }
                java.lang.reflect.Method patch = api.getDeclaredMethod("patch",
                        String.class, String.class, JSONObject.class);
                patch.setAccessible(true);
                // The patch body always has exactly one key, "banner" or "logo", holding the data
                // URI.
                patch.invoke(null, "/merchants/" + id, session[1],
                        new JSONObject().put(banner ? "banner" : "logo", image));
                activity.runOnUiThread(() -> {
                    StoryboardUI.mediaSaved(activity, banner, image);
                    Toast.makeText(activity, "Foto toko berhasil diperbarui", Toast.LENGTH_SHORT).show();
                });
            } catch (Exception e) {
                activity.runOnUiThread(() -> Toast.makeText(activity,
                        "Unggah belum berhasil. Periksa koneksi atau akses akun toko, lalu coba lagi.",
                        Toast.LENGTH_LONG).show());
            }
        }).start();
        return true;
    }

    /**
     * Loading runs on a fresh thread so `Media163.load` never blocks the caller.
     */
    public static void load(Activity activity) { new Thread(() -> Media163.load(activity)).start(); }

    private static Object getField(Activity activity, String name) throws Exception {
        java.lang.reflect.Field field = activity.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }

    private static String encode(Activity activity, Uri uri, boolean banner) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // First pass reads only the dimensions, without allocating pixels.
        try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(input, null, bounds);
        }
        int maxEdge = banner ? 760 : 256;
        int sample = 1;
        // Halve the decode size until the image fits within twice the target edge.
        while (bounds.outWidth / sample > maxEdge * 2 || bounds.outHeight / sample > maxEdge * 2) sample *= 2;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap;
        try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(input, null, options);
        }
        if (bitmap == null) throw new IllegalArgumentException("Format foto tidak dikenal");
        int width = Math.max(1, bitmap.getWidth()), height = Math.max(1, bitmap.getHeight());
        // Scaling uses width alone and never enlarges, so 1000x750 becomes 760x570, while a tall
        // portrait keeps a height above maxEdge.
        double scale = Math.min(1d, (double) maxEdge / width);
        Bitmap resized = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (width * scale)),
                Math.max(1, (int) (height * scale)), true);
        // `createScaledBitmap` can return the same object when no resize is needed, so the source
        // is recycled only when a new bitmap was made.
        if (resized != bitmap) bitmap.recycle();
        int maxBytes = banner ? 28000 : 14000;
        byte[] data = new byte[0];
        // Tries qualities 74, 65, 56, 47, 38 and 29, and keeps the first result within the byte
        // limit.
        for (int quality = 74; quality >= 28; quality -= 9) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            resized.compress(Bitmap.CompressFormat.JPEG, quality, output);
            data = output.toByteArray();
            if (data.length <= maxBytes) break;
        }
        resized.recycle();
        // Even quality 29 was too large, so the upload is refused rather than sent oversized.
        if (data.length > maxBytes) {
            throw new IllegalArgumentException("Foto terlalu rumit; pilih gambar yang lebih sederhana");
        }
        // NO_WRAP keeps the Base64 on one line, so the data URI has no embedded newlines.
        return "data:image/jpeg;base64," + Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
