/*
 * Runs one chat operation on its own thread: "load" reads the order's messages path, and any other
 * operation validates the message JSON and writes it under its client id. Either way the data or
 * an error goes back through Merchant157Result.reply under the same operation name.
 */
package id.biz.satset.merchant;

import android.app.Activity;

import org.json.JSONObject;

/** Performs validated chat network I/O off the UI thread. */
public final class Merchant157IO implements Runnable {
    Orders258.Host host; String orderId; String operation; String message;
    Merchant157IO(Orders258.Host host, String orderId, String operation, String message) {
        this.host = host; this.orderId = orderId;
        this.operation = operation; this.message = message;
    }
    @Override
    public void run() {
        try {
            // Called before session, get and put are used.
            Activity activity = host.activity; SessionFix.initialize(activity);
            StringBuilder path = new StringBuilder("/orders/").append(orderId).append("/messages");
            JSONObject data;
            if ("load".equals(operation)) {
                data = SessionFix.get(path.toString(), null);
            } else {
                JSONObject body = new JSONObject(message);
                String clientId = body.optString("id");
                String text = body.optString("text").trim();
                // The client id becomes a path segment, so only letters, digits, underscore and
                // hyphen are allowed; text must be 1 to 2000 characters after trimming.
                if (!clientId.matches("[A-Za-z0-9_-]{1,128}") || text.isEmpty() || text.length() > 2000) {
                    throw new IllegalArgumentException("Pesan tidak valid. Maksimal 2.000 karakter.");
                }
                // The first session element is written as the sender uid.
                String storeId = SessionFix.session(activity)[0];
                data = new JSONObject();
                data.put("senderUid", storeId);
                data.put("sender", "Merchant");
                data.put("message", text);
                data.put("clientMessageId", clientId);
                // A placeholder object is sent instead of the device clock.
                data.put("createdAt", new JSONObject("{\".sv\":\"timestamp\"}"));
                // Keyed by the client id, so resending the same id targets the same path.
                SessionFix.put(path.append("/").append(clientId).toString(), null, data);
            }
            Merchant157Result.reply(host, orderId, operation, data, null);
        } catch (Exception error) {
            Merchant157Result.reply(host, orderId, operation, null,
                    "Percakapan belum dapat diperbarui. Periksa koneksi, lalu coba lagi.");
        }
    }
}
