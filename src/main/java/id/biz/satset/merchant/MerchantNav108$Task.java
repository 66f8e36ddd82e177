package id.biz.satset.merchant;

import android.webkit.WebView;

import org.json.JSONObject;

public final class MerchantNav108$Task implements Runnable {
    final MerchantNav108 owner;
    final String action;

    public MerchantNav108$Task(MerchantNav108 owner, String action) {
        this.owner = owner;
        this.action = action;
    }

    @Override
    public void run() {
        String view = this.action;
        // Only these four views are acted on. Any other value, including null, is ignored and the
        // dialog stays open.
        if ("home".equals(view) || "orders".equals(view)
                || "account".equals(view) || "catalog".equals(view)) {
            owner.dialog.dismiss();
            WebView current = StoryboardUI.web;
            if (current != null) {
                // quote turns the view into a script string literal.
                current.evaluateJavascript("go(" + JSONObject.quote(view) + ");", null);
            }
        }
    }
}
