/*
 * Serves as a JavaScript bridge that lets a page close the dialog and switch the main web view to
 * one of four named screens. `open` may be called from the page; it hands the name to a `Task` on
 * the UI thread. The `Task` checks the name, dismisses the dialog and calls `go(...)` in
 * `StoryboardUI.web`.
 */
package id.biz.satset.merchant;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

public final class MerchantNav108 {
    final Activity activity;
    final Dialog dialog;

    public MerchantNav108(Activity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @JavascriptInterface
    public void open(String view) {
        // `JavascriptInterface` methods are called off the UI thread, so dialog and WebView work
        // is posted to it.
        activity.runOnUiThread(new Task(this, view));
    }

    public static final class Task implements Runnable {
        final MerchantNav108 owner;
        final String action;

        public Task(MerchantNav108 owner, String action) {
            this.owner = owner;
            this.action = action;
        }

        @Override
        public void run() {
            // Only these four names act; any other value leaves the dialog open and does nothing.
            if ("home".equals(action) || "orders".equals(action)
                    || "account".equals(action) || "catalog".equals(action)) {
                owner.dialog.dismiss();
                WebView current = StoryboardUI.web;
                if (current != null) {
                    // `JSONObject.quote` turns the name into a quoted, escaped string literal for
                    // the script.
                    current.evaluateJavascript("go(" + JSONObject.quote(action) + ");", null);
                }
            }
        }
    }
}
