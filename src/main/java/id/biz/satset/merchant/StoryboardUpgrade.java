/*
 * Keeps a reduced copy of the latest fetched orders for the storyboard reports and handles several
 * storyboard actions. capture stores the orders as a JSON string, and decorate appends that string
 * to a script as a renderReportData call. action returns true when it consumed an action, so the
 * caller stops dispatching.
 */
package id.biz.satset.merchant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Storyboard actions and report data for the merchant WebView. */
public final class StoryboardUpgrade {
    /**
     * Starts as an empty array, so decorate gives a complete call before any capture.
     */
    private static String orders = "[]";

    public static void capture(List<?> fetched) {
        JSONArray output = new JSONArray();
        // A null list and non-JSONObject entries are skipped, so null stores "[]".
        if (fetched != null) {
            for (Object value : fetched) {
                if (!(value instanceof JSONObject)) continue;
                JSONObject source = (JSONObject) value;
                JSONObject row = new JSONObject();
                // Only these eight keys are copied when present. Example: {_id:"a1",
                // status:"done", customer:"x"} becomes {_id:"a1", status:"done"}.
                String[] keys = {"_id", "id", "status", "createdAt",
                        "completedAt", "foodTotal", "cartTotal", "detail"};
                try {
                    for (int index = 0; index < keys.length; index++) {
                        String key = keys[index];
                        if (source.has(key)) row.put(key, source.opt(key));
                    }
                    output.put(row);
                } catch (Exception ignored) {
                    // Omit one malformed row instead of breaking storyboard.
                }
            }
        }
        orders = output.toString();
    }

    public static String decorate(String script) {
        // The semicolon ends the given script before the report call, whose argument is the stored
        // JSON text.
        return script + ";window.renderReportData(" + orders + ");";
    }

    public static boolean action(Activity activity, String action) {
        if ("orders".equals(action)) {
            Orders258.open(activity);
            return true;
        }
        // Catalog253 sees every action except orders before categories and notification-settings
        // are checked.
        if (Catalog253.action(activity, action)) return true;
        if ("categories".equals(action)) {
            try {
                // categories is looked up on the activity's own class; if it is missing or throws,
                // a retry dialog is shown and the action still counts as handled.
                Method method = activity.getClass().getDeclaredMethod("categories");
                method.setAccessible(true);
                method.invoke(activity);
            } catch (Exception ignored) {
                new AlertDialog.Builder(activity)
                        .setMessage("Kategori belum dapat dimuat. Periksa koneksi lalu coba lagi.")
                        .setPositiveButton("Tutup", null)
                        .show();
            }
            return true;
        }
        if ("notification-settings".equals(action)) {
            try {
                // Opens this app's notification settings page; if starting it fails, a dialog
                // gives the manual path instead.
                Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
                activity.startActivity(intent);
            } catch (Exception error) {
                new AlertDialog.Builder(activity)
                        .setMessage("Buka Pengaturan HP > Aplikasi > SatSet Merchant > Notifikasi.")
                        .setPositiveButton("Tutup", null)
                        .show();
            }
            return true;
        }
        return false;
    }
}
