package id.biz.satset.merchant;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/** Order and catalog helpers: packing photo, quick chat replies, stock and sort-order checks. */
public final class Features285 {
    static final String[] QUICK = {
            "Pesanan sedang kami siapkan.", "Pesanan sudah siap diambil.",
            "Mohon tunggu sebentar, ya."
    };

    private Features285() {}

    /** The signed-in uid; throws when no account is signed in. */
    public static String uid() throws Exception {
        return SessionFix.uid();
    }

    /** Opens the packing photo of the order for the signed-in account. */
    public static void evidence(Activity activity, JSONObject order) {
        try {
            activity.startActivity(new Intent(activity, Evidence285.class)
                    .putExtra("uid", uid()).putExtra("order", order.optString("_id")));
        } catch (Exception error) {
            Toast.makeText(activity, "Masuk kembali untuk menyimpan foto kemasan.", Toast.LENGTH_SHORT).show();
        }
    }

    /** Adds quick-reply buttons that fill the chat input. */
    public static void quick(Activity activity, LinearLayout parent, EditText input) {
        for (String text : QUICK) {
            Button reply = new Button(activity);
            reply.setText(text);
            reply.setAllCaps(false);
            reply.setOnClickListener(view -> {
                input.setText(text);
                input.setSelection(text.length());
            });
            parent.addView(reply);
        }
    }

    /** Each stockQuantity that is present must be a whole number of at least 0. */
    public static void validateStocks(JSONArray options) throws Exception {
        for (int i = 0; i < options.length(); i++) {
            JSONObject option = options.optJSONObject(i);
            if (option == null || !option.has("stockQuantity")) continue;
            Object value = option.get("stockQuantity");
            if (!(value instanceof Number) || ((Number) value).doubleValue() < 0
                    || ((Number) value).doubleValue() != ((Number) value).longValue()) {
                throw new Exception("Stok pilihan harus bilangan bulat 0 atau lebih.");
            }
        }
    }

    /** The productBulkPatch sortOrder change: a whole number of at least 0. */
    public static JSONObject orderPatch(JSONObject request) throws Exception {
        Object value = request.get("value");
        if (!(value instanceof Number) || ((Number) value).doubleValue() < 0
                || ((Number) value).doubleValue() != ((Number) value).longValue()) {
            throw new Exception("Urutan menu harus bilangan bulat 0 atau lebih.");
        }
        return new JSONObject().put("sortOrder", ((Number) value).longValue());
    }
}
