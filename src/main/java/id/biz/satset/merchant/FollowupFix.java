package id.biz.satset.merchant;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;

import org.json.JSONObject;

/** Follow-ups on the store's orders: new-order notifications of the service, totals, the list. */
public final class FollowupFix {
    private FollowupFix() {}

    /**
     * Posts one notification for each open order still waiting for the store, once per order id,
     * and reports the outcome to the service's gate.
     */
    public static void service(MerchantOrderService service) {
        try {
            String merchant = service.merchantId;
            JSONObject orders = FirebaseRest.get(MerchantBandwidth.orders(merchant), service.auth.token);
            SharedPreferences seen = service.getSharedPreferences("merchantFollowup", Context.MODE_PRIVATE);
            for (Iterator<String> keys = orders.keys(); keys.hasNext(); ) {
                String id = keys.next();
                JSONObject order = orders.optJSONObject(id);
                if (order == null || MerchantSync.closed(order)
                        || !"SEARCHING".equals(MerchantSync.phase(order))) continue;
                String key = merchant + ":" + id;
                if (seen.getBoolean(key, false)) continue;
                service.notifyOrder(id);
                seen.edit().putBoolean(key, true).apply();
            }
            PriorityFix.serviceSuccess(service);
        } catch (Exception error) {
            PriorityFix.serviceFailure(service);
        }
    }

    /** The food part of an order, which is what the store earns from. */
    public static long productTotal(JSONObject order) {
        return MerchantSync.shopTotal(order);
    }

    public static void openOrders(Activity activity) {
        Orders258.open(activity);
    }
}
