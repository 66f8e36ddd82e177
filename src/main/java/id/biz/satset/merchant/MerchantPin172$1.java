package id.biz.satset.merchant;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Dialog button listener that loads the PIN for the order id it was built with.
 */
class MerchantPin172$1 implements DialogInterface.OnClickListener {
    final Activity activity;
    final String id;

    MerchantPin172$1(Activity activity, String id) {
        this.activity = activity;
        this.id = id;
    }

    /**
     * Which button was pressed is ignored, so any button wired to this listener loads the PIN.
     */
    @Override public void onClick(DialogInterface dialog, int which) {
        MerchantPin172.load(activity, id);
    }
}
