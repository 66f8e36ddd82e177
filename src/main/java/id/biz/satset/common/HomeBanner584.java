package id.biz.satset.common;

import android.app.Dialog;

/** Banner and inbox surfaces shared by the home screens. */
public final class HomeBanner584 {
    private HomeBanner584() {}

    /** Shows the inbox dialog that the caller has built. */
    public static void showInbox(Dialog dialog) {
        dialog.show();
    }
}
