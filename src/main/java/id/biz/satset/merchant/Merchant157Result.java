/*
 * reply wraps orderId, op, data and error into one JSON object and posts an instance to the UI
 * thread, where run passes it to window.Merchant157.receive if the host is still alive. A null
 * data or error leaves that key out, since put with null removes it.
 */
package id.biz.satset.merchant;

import org.json.JSONObject;

/** Delivers one JSON action result back into the order web view. */
public final class Merchant157Result implements Runnable {
    Orders258.Host host;
    String json;
    Merchant157Result(Orders258.Host host, String json) { this.host = host; this.json = json; }
    public static void reply(Orders258.Host host, String orderId, String op,
            JSONObject data, String error) {
        try {
            JSONObject result = new JSONObject();
            result.put("orderId", orderId);
            result.put("op", op);
            result.put("data", data);
            result.put("error", error);
            host.activity.runOnUiThread(new Merchant157Result(host, result.toString()));
        } catch (Exception failure) {
            throw rethrow(failure);
        }
    }
    @Override
    public void run() {
        // json is inserted as an object literal; the guard avoids a script error when the page has
        // no Merchant157 object.
        try { if (host.alive()) host.web.evaluateJavascript(
                "window.Merchant157&&Merchant157.receive(" + json + ")", null); }
        catch (Exception ignored) {}
    }

    // Rethrows the original exception, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so any Throwable passes through; T is inferred as
        // RuntimeException at the call site and nothing is ever returned.
        throw (T) thrown;
    }
}
