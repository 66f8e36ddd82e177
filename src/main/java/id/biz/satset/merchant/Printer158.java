/*
 * Lets the script of a WebView page ask for that same page to be printed through Android's
 * PrintManager under the job name "Pesanan SatSet".
 */
package id.biz.satset.merchant;

import android.app.Activity;
import android.content.Context;
import android.print.PrintManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

/** Print bridge of the orders page: prints the page as it is shown, through the system printer. */
public final class Printer158 {
    final Activity activity;
    final WebView web;

    Printer158(Activity activity, WebView web) {
        this.activity = activity;
        this.web = web;
    }

    public static void attach(Activity activity, WebView web) {
        // The page reaches the bridge as window.Printer158.
        web.addJavascriptInterface(new Printer158(activity, web), "Printer158");
    }

    @JavascriptInterface
    public void print() {
        // Script-interface calls arrive on a WebView background thread, so the print adapter is
        // created on the UI thread. If the print service or the adapter fails, a toast is shown
        // instead.
        activity.runOnUiThread(() -> {
            try {
                PrintManager manager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
                manager.print("Pesanan SatSet", web.createPrintDocumentAdapter("Pesanan SatSet"), null);
            } catch (Exception error) {
                Toast.makeText(activity, "Pencetakan belum tersedia.", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
