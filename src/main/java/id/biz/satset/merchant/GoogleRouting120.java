package id.biz.satset.merchant;

import android.app.Activity;

import id.biz.satset.growth.Hub;

import org.json.JSONArray;
import org.json.JSONObject;

/** Routes a Google session to the owner's store, or to the registration form when it has none. */
public final class GoogleRouting120 {
    public interface Host {
        void onStoreReady120(JSONObject session, JSONObject profile, String id);
        void onRouteError120(Exception error);
    }

    private GoogleRouting120() {}

    /**
     * Network work runs on the calling thread; the outcome reaches the host on the UI thread. An
     * owner of several stores goes to the one this device used last, else to the first.
     */
    public static void route(Activity activity, JSONObject session) {
        Host host = (Host) activity;
        try {
            String token = session.getString("idToken");
            JSONObject me = (JSONObject) Hub.requestToken("merchant", "merchantToolsV275/me", "GET",
                    new JSONObject(), token);
            JSONArray stores = GoogleStorePolicy120.candidates(session.getString("localId"),
                    me.getJSONArray("stores"), id -> ProfileRest122.read(id, token));
            String last = activity.getSharedPreferences("merchantAccount", Activity.MODE_PRIVATE)
                    .getString("resolvedMerchantId113", "");
            JSONObject chosen = stores.optJSONObject(0);
            for (int i = 0; i < stores.length(); i++) {
                if (last.equals(stores.getJSONObject(i).getString("id"))) chosen = stores.getJSONObject(i);
            }
            JSONObject store = chosen;
            activity.runOnUiThread(() -> {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (store == null) Registration235.show(activity);
                else host.onStoreReady120(session, store.optJSONObject("profile"), store.optString("id"));
            });
        } catch (Exception error) {
            activity.runOnUiThread(() -> {
                if (!activity.isFinishing() && !activity.isDestroyed()) host.onRouteError120(error);
            });
        }
    }
}
