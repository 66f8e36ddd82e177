package id.biz.satset.merchant;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.JavascriptInterface;

public final class MerchantNav108 {
    final Activity activity;
    final Dialog dialog;

    public MerchantNav108(Activity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    /**
     * Page script calls this on a background thread, so the navigation is posted to the UI thread.
     */
    @JavascriptInterface
    public void open(String view) {
        MerchantNav108$Task task = new MerchantNav108$Task(this, view);
        activity.runOnUiThread(task);
    }
}
