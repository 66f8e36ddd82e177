/*
 * Shows a full-screen withdrawal page from the app assets in a WebView dialog and lets its script
 * call native code through the WithdrawalNative bridge. request sends a withdrawal read or update
 * for the signed-in merchant to an HTTPS database endpoint on a background thread. It returns the
 * outcome by calling window.withdrawReceive on the UI thread. pendingRead and pendingSave keep one
 * string per signed-in uid in shared preferences. All navigation away from the page is cancelled.
 */
package id.biz.satset.merchant;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import id.biz.satset.growth.Hub;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** Full-screen withdrawal screen in a WebView dialog with a single JSON bridge. */
public final class Withdraw244 {
    /**
     * Builds the dialog and WebView on the UI thread; setLayout comes after show so the dialog
     * window fills the screen.
     */
    public static void show(final Activity activity) {
        activity.runOnUiThread(() -> {
            Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            WebView view = new WebView(activity);
            view.getSettings().setJavaScriptEnabled(true);
            // File and content access are off; the bundled page still loads through the
            // android_asset path.
            view.getSettings().setAllowFileAccess(false);
            view.getSettings().setAllowContentAccess(false);
            Bridge bridge = new Bridge(activity, dialog, view);
            // Interfaces are added before loadUrl because an interface added later is only visible
            // after the next page load.
            RegistrationForm114.attachPayout(activity, view);
            view.addJavascriptInterface(bridge, "WithdrawalNative");
            Hub.attach(view);
            view.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                    // Returning true cancels every navigation, keeping the WebView on the bundled
                    // page.
                    return true;
                }
            });
            dialog.setContentView(view);
            dialog.show();
            dialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            view.loadUrl("file:///android_asset/withdraw244.html");
        });
    }

    /** One background request at a time; each reply echoes the caller's _clientId. */
    public static final class Bridge {
        /**
         * Read and set under the bridge's lock; a request arriving while one is in flight is
         * dropped with no reply at all.
         */
        boolean busy;
        final Activity activity;
        final Dialog dialog;
        final WebView webView;
        Bridge(Activity activity, Dialog dialog, WebView webView) {
            this.activity = activity; this.dialog = dialog; this.webView = webView;
        }
        @JavascriptInterface public void close() { activity.runOnUiThread(dialog::dismiss); }
        /**
         * Requests with submit set go out as PATCH with the remaining fields as body, others as
         * GET; both use an envelope naming the merchant role and the caller's own uid path.
         */
        @JavascriptInterface public synchronized void request(String input) {
            if (busy) return; busy = true;
            new Thread(() -> {
                JSONObject reply = new JSONObject(); HttpURLConnection connection = null;
                try {
                    JSONObject request = new JSONObject(input);
                    // The client id is copied into the reply and removed so it is not sent inside
                    // a submit body.
                    reply.put("_clientId", request.optString("_clientId"));
                    request.remove("_clientId");
                    FirebaseRest.Auth credentials = FirebaseRest.auth(activity);
                    if (credentials == null || credentials.uid == null || credentials.token == null)
                        throw new Exception("Masuk kembali dengan akun Google Merchant.");
                    JSONObject envelope = new JSONObject()
                            .put("role", "merchant").put("path", "merchantWithdrawalsV244/" + credentials.uid)
                            .put("method", request.optBoolean("submit") ? "PATCH" : "GET");
                    if (request.optBoolean("submit")) envelope.put("body", request);
                    connection = (HttpURLConnection) new URL(
                            "https://payments.example/v1/database").openConnection();
                    connection.setRequestMethod("POST"); connection.setConnectTimeout(15000);
                    connection.setReadTimeout(20000);
                    connection.setRequestProperty("Authorization", "Bearer " + credentials.token);
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setDoOutput(true);
                    try (OutputStream output = connection.getOutputStream()) {
                        output.write(envelope.toString().getBytes("UTF-8"));
                    }
                    // The status is recorded in the reply even if reading or parsing fails
                    // afterwards.
                    int code = connection.getResponseCode(); reply.put("_httpStatus", code);
                    InputStream stream = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                    if (stream == null) throw new Exception("Server belum dapat dihubungi.");
                    StringBuilder builder = new StringBuilder();
                    try (BufferedReader reader = new BufferedReader(
                            new InputStreamReader(stream, "UTF-8"))) {
                        for (String line; (line = reader.readLine()) != null; ) builder.append(line);
                    }
                    JSONObject body = new JSONObject(builder.toString());
                    if (code >= 400) throw new Exception(body.optString("message",
                            body.optString("error", "Permintaan belum berhasil.")));
                    // Success needs the response's body field to be a string that itself parses as
                    // JSON; anything else takes the failure path.
                    reply.put("ok", true).put("data", new JSONObject(body.getString("body")));
                } catch (Exception error) {
                    // Failures become ok false with the exception message, or a generic message
                    // when there is none.
                    try { reply.put("ok", false).put("message",
                            error.getMessage() == null ? "Koneksi belum tersedia." : error.getMessage()); }
                    catch (Exception ignored) {}
                } finally { if (connection != null) connection.disconnect(); synchronized (this) { busy = false; } }
                // busy is already cleared here, so the page may send another request before this
                // reply arrives; the reply is dropped if the dialog was dismissed.
                String script = "window.withdrawReceive(" + reply.toString() + ")";
                activity.runOnUiThread(() -> { if (dialog.isShowing()) webView.evaluateJavascript(script, null); });
            }).start();
        }
        /**
         * Returns the value saved for the signed-in uid, or an empty string when no one is signed
         * in or nothing is saved.
         */
        @JavascriptInterface public String pendingRead() {
            FirebaseRest.Auth credentials = FirebaseRest.auth(activity);
            return credentials != null && credentials.uid != null ? activity
                    .getSharedPreferences("withdraw_pending281", Context.MODE_PRIVATE)
                    .getString(credentials.uid, "") : "";
        }
        /**
         * commit writes synchronously, and a failed write throws back into the calling script;
         * without a signed-in uid nothing is saved.
         */
        @JavascriptInterface public void pendingSave(String value) {
            FirebaseRest.Auth credentials = FirebaseRest.auth(activity);
            if (credentials != null && credentials.uid != null) {
                SharedPreferences.Editor editor = activity
                        .getSharedPreferences("withdraw_pending281", Context.MODE_PRIVATE)
                        .edit().putString(credentials.uid, value);
                if (!editor.commit()) {
                    throw new IllegalStateException("Pending request could not be saved");
                }
            }
        }
    }
}
