package id.biz.satset.merchant;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import id.biz.satset.growth.Hub;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Store picker for an owner with several stores: lists them, switches the active one. */
public final class ProfilePicker150 {
    /** The owner's store list, read through SessionFix like any database path. */
    static final String PATH = "/stores150";

    private ProfilePicker150() {}

    /**
     * Answers the GET of PATH with the signed-in owner's stores, keyed by id with name and
     * registration state; null for every other request.
     */
    public static SessionFix.Response request(String method, String url, String body,
                                              Map<String, String> headers) throws Exception {
        if (!"GET".equals(method) || !(PATH + ".json").equals(new URI(url).getPath())) return null;
        String token = MerchantMedia148.token(url);
        JSONObject me = (JSONObject) Hub.requestToken("merchant", "merchantToolsV275/me", "GET",
                new JSONObject(), token);
        JSONArray owned = GoogleStorePolicy120.candidates(me.optString("uid"),
                me.getJSONArray("stores"), id -> ProfileRest122.read(id, token));
        JSONObject stores = new JSONObject();
        for (int i = 0; i < owned.length(); i++) {
            JSONObject profile = owned.getJSONObject(i).getJSONObject("profile");
            stores.put(owned.getJSONObject(i).getString("id"), new JSONObject()
                    .put("name", profile.optString("name", profile.optString("merchantName")))
                    .put("status", ProfileRest122.state(profile)));
        }
        return new SessionFix.Response(200, stores.toString(), null);
    }

    /** Keeps the active store's own id on every profile write. */
    public static void enrich(Activity activity, JSONObject data) throws Exception {
        data.put("merchantId", active(activity));
    }

    /** Sends the owner's stores to the page, marking the given id, or else the active store. */
    public static void pick(Activity activity, String id) {
        new Thread(() -> {
            try {
                String current = id == null || id.isEmpty() ? active(activity) : id;
                SessionFix.initialize(activity);
                JSONObject stores = SessionFix.get(PATH, null);
                JSONArray list = new JSONArray();
                for (Iterator<String> keys = stores.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    list.put(new JSONObject(stores.getJSONObject(key).toString()).put("id", key)
                            .put("current", key.equals(current)));
                }
                activity.runOnUiThread(() -> MerchantUpdate.script(activity,
                        "window.renderStores150(" + list + ")"));
            } catch (Exception error) {
                toast(activity, "Daftar toko belum dapat dimuat. Periksa koneksi lalu coba lagi.");
            }
        }, "merchant-store-list").start();
    }

    /** Makes the chosen store of this owner the active one and reopens the home for it. */
    public static void save(Activity activity, String value) {
        new Thread(() -> {
            try {
                SessionFix.initialize(activity);
                if (!SessionFix.get(PATH, null).has(value)) throw new IllegalStateException();
                activity.getSharedPreferences("merchantAccount", Context.MODE_PRIVATE).edit()
                        .putString("resolvedMerchantId113", value).commit();
                activity.runOnUiThread(activity::recreate);
            } catch (Exception error) {
                toast(activity, "Toko tidak tersedia untuk akun ini.");
            }
        }, "merchant-store-save").start();
    }

    static String active(Activity activity) throws Exception {
        Field field = activity.getClass().getDeclaredField("merchantId");
        field.setAccessible(true);
        return (String) field.get(activity);
    }

    static void toast(Activity activity, String text) {
        activity.runOnUiThread(() -> Toast.makeText(activity, text, Toast.LENGTH_LONG).show());
    }
}
