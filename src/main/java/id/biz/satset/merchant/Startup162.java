/*
 * Keeps a short crash report across restarts. install hooks the default uncaught exception handler
 * once per process. The hook writes a trace summary to private preferences before passing the
 * crash to the previous handler. If a report from an earlier run is stored, install then shows a
 * dialog that can copy it to the clipboard, and either button deletes the stored report.
 */
package id.biz.satset.merchant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;

/** Records a bounded crash report and offers to copy it on the next start. */
public final class Startup162 {
    private static final String KEY = "lastCrash";
    /**
     * Read and set only inside the synchronized install, so later calls from any activity return
     * early without stacking another handler.
     */
    private static boolean installed;

    private Startup162() {}

    public static synchronized void install(Activity activity) {
        if (installed) {
            return;
        }
        installed = true;
        SharedPreferences preferences = activity.getApplicationContext()
                .getSharedPreferences("merchantStartup162", Activity.MODE_PRIVATE);
        Thread.UncaughtExceptionHandler previous =
                Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            try {
                // commit writes synchronously, so the report is stored before the previous handler
                // runs; a newer crash replaces the older report.
                preferences.edit().putString(KEY, describe(error)).commit();
            } catch (RuntimeException saveError) {
                // A failed save is swallowed after handing the crash on.
                if (previous != null) {
                    previous.uncaughtException(thread, error);
                }
                return;
            } catch (Throwable saveError) {
                if (previous != null) {
                    previous.uncaughtException(thread, error);
                }
                throw saveError;
            }
            if (previous != null) {
                previous.uncaughtException(thread, error);
            }
        });
        // The copy button uses the text read here, after the new handler is already in place.
        String report = preferences.getString(KEY, "");
        if (report.isEmpty()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Merchant sempat tertutup")
                .setMessage("Salin laporan teknis untuk membantu menemukan penyebabnya.")
                .setPositiveButton("Salin laporan", (dialog, which) -> {
                    ClipboardManager clipboard =
                            (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        clipboard.setPrimaryClip(ClipData.newPlainText("SatSet Merchant", report));
                    }
                    preferences.edit().remove(KEY).apply();
                })
                .setNegativeButton("Tutup", (dialog, which) ->
                        preferences.edit().remove(KEY).apply())
                .show();
    }

    private static String describe(Throwable error) {
        StringBuilder builder = new StringBuilder("SatSet Merchant 2.2.162\n");
        Throwable cursor = error;
        // Walks at most four throwables down the cause chain, writing each class name and up to 12
        // frames as class.method:line; messages are not included. Example: an exception with 30
        // frames caused by one with 5 frames gives a header line, then 1+12 lines, then 1+5 lines.
        for (int depth = 0; cursor != null && depth < 4; depth++, cursor = cursor.getCause()) {
            builder.append(cursor.getClass().getName()).append('\n');
            StackTraceElement[] stack = cursor.getStackTrace();
            for (int index = 0; index < Math.min(stack.length, 12); index++) {
                StackTraceElement frame = stack[index];
                builder.append(frame.getClassName()).append('.')
                        .append(frame.getMethodName()).append(':')
                        .append(frame.getLineNumber()).append('\n');
            }
        }
        return builder.toString();
    }
}
