/*
 * Puts a WebView over the merchant activity and bridges it to the native screens. display swaps
 * the activity content for a new WebView loading a bundled page, remembering the native root view
 * so native screens can come back later. A JavaScript object named SatSet receives page actions,
 * which open dialogs or screens or call private activity methods by reflection. When
 * storyboard.html finishes loading, send pushes the store name, open state, summary and profile
 * into the page, read from the activity's private fields.
 */
package id.biz.satset.merchant;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import id.biz.satset.growth.Hub;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONObject;

/** WebView shell over the native merchant activity. */
public final class StoryboardUI {
    /**
     * The single live WebView; display destroys and replaces it each time it runs.
     */
    static WebView web;
    /**
     * The activity the current WebView belongs to; handleBack, update, mediaSaved and mediaLoaded
     * do nothing for any other activity.
     */
    private static Activity owner;
    /**
     * The native content view saved when the web shell took over, put back by the page's screen
     * actions.
     */
    private static View nativeRoot;
    /**
     * A script replayed into the page after each storyboard load when non-empty; showWelcome
     * clears it.
     */
    private static String currentOrder = "";
    private static final Handler main = new Handler(Looper.getMainLooper());

    private StoryboardUI() {}

    /**
     * Reads a private field declared on the activity's own class; getDeclaredField does not search
     * superclasses, so a missing or inherited field throws.
     */
    private static Object field(Activity activity, String name) throws Exception {
        Field field = activity.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }

    /**
     * Invokes a private method declared on the activity's own class; any lookup or invocation
     * failure, including one thrown inside the method, becomes a short toast instead of a crash.
     */
    private static void call(Activity activity, String name,
                             Class<?>[] types, Object... args) {
        try {
            Method method = activity.getClass().getDeclaredMethod(name, types);
            method.setAccessible(true);
            method.invoke(activity, args);
        } catch (Exception error) {
            Toast.makeText(activity, "Halaman belum dapat dibuka",
                    Toast.LENGTH_SHORT).show();
        }
    }

    public static void showWelcome(Activity activity) {
        currentOrder = "";
        display(activity, "file:///android_asset/merchant-welcome.html");
    }

    public static void show(Activity activity) {
        display(activity, "file:///android_asset/storyboard.html");
    }

    /**
     * Consumes the back press whenever this activity owns the shell. With the page showing, back
     * goes to the page's merchantSystemBack, or to go('home') if that is not defined; with a
     * native screen showing, back returns to the storyboard.
     */
    public static boolean handleBack(Activity activity) {
        if (activity != owner || web == null) {
            return false;
        }
        FrameLayout content = activity.findViewById(android.R.id.content);
        View current = content.getChildCount() > 0 ? content.getChildAt(0) : null;
        if (current == web) {
            web.evaluateJavascript(
                    "window.merchantSystemBack ? window.merchantSystemBack() : go('home')",
                    null);
        } else {
            show(activity);
        }
        return true;
    }

    public static void attachBack(Activity activity, TextView back) {
        back.setContentDescription("Kembali ke beranda Merchant");
        // Gives a native screen's back control a way back to the storyboard page.
        back.setOnClickListener(ignored -> show(activity));
    }

    private static void display(Activity activity, String url) {
        // For the same activity, the saved native root is refreshed only when a native view is
        // showing, so redisplaying from the page keeps the earlier native root instead of saving
        // the old WebView.
        boolean sameOwner = web != null && owner == activity;
        if (sameOwner) {
            FrameLayout content = activity.findViewById(android.R.id.content);
            View current = content.getChildCount() > 0 ? content.getChildAt(0) : null;
            if (current != web && current != null) {
                nativeRoot = current;
            }
        }
        // For a new activity, whatever it shows now becomes the native root, or null if its
        // content is empty.
        if (!sameOwner) {
            FrameLayout content = activity.findViewById(android.R.id.content);
            nativeRoot = content.getChildCount() > 0 ? content.getChildAt(0) : null;
        }
        owner = activity;
        // The old WebView is destroyed before a new one is made, so only one page and bridge are
        // live at a time.
        if (web != null) {
            web.destroy();
        }
        web = new WebView(activity);
        web.setBackgroundColor(0xFFF6F7F9);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setAllowFileAccess(true);
        web.getSettings().setDomStorageEnabled(false);
        web.addJavascriptInterface(new Actions(activity), "SatSet");
        Hub.attach(web);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String loadedUrl) {
                // Only the storyboard page gets store data and media; the welcome page loads
                // without them.
                if (loadedUrl.endsWith("storyboard.html")) {
                    send();
                    MerchantMedia.load(activity);
                }
            }
        });
        activity.setContentView(web);
        activity.getWindow().setStatusBarColor(0xFFC90019);
        web.loadUrl(url);
    }

    private static void send() {
        if (web == null || owner == null) {
            return;
        }
        try {
            // sp, open and summary are private fields of the owner; a missing field, a wrong type
            // or a null open value throws and is caught, skipping the rest of the render but not
            // the order replay below.
            SharedPreferences p = (SharedPreferences) field(owner, "sp");
            String name = p.getString("name", "Merchant");
            boolean open = (Boolean) field(owner, "open");
            TextView summaryView = (TextView) field(owner, "summary");
            String summary = summaryView == null ? "Memuat ringkasan hari ini…"
                    : summaryView.getText().toString();
            // JSONObject.quote escapes each string into a quoted JavaScript literal; the second
            // argument is always false, and without a summary view a loading message is shown.
            web.evaluateJavascript("window.renderMerchant("
                    + JSONObject.quote(name == null ? "Merchant" : name) + ","
                    + "false" + "," + (open ? "true" : "false") + ","
                    + JSONObject.quote(summary) + ")", null);
            // prep falls back to 15 when no value is stored.
            JSONObject profile = new JSONObject()
                    .put("name", name)
                    .put("type", "Food")
                    .put("address", p.getString("address", ""))
                    .put("hours", p.getString("hours", ""))
                    .put("phone", p.getString("phone", ""))
                    .put("prep", p.getInt("prep", 15));
            web.evaluateJavascript("window.renderProfile(" + profile.toString() + ")", null);
        } catch (Exception error) {
            // The native shell remains usable even when one detail is unavailable.
        }
        // Runs after the render so the replayed script sees the page already filled in.
        if (!currentOrder.isEmpty()) {
            web.evaluateJavascript(currentOrder, null);
        }
    }

    public static void update(Activity activity, String summary) {
        if (activity != owner || web == null) return;
        web.evaluateJavascript("window.updateSummary(" + JSONObject.quote(summary) + ")", null);
    }

    public static void mediaSaved(Activity activity, boolean banner, String url) {
        if (activity != owner || web == null) return;
        web.evaluateJavascript("window.updatePhoto("
                + JSONObject.quote(banner ? "banner" : "logo")
                + "," + JSONObject.quote(url) + ")", null);
    }

    public static void mediaLoaded(Activity activity, String kind, String url) {
        if (activity != owner || web == null) return;
        web.evaluateJavascript("window.renderMedia("
                + JSONObject.quote(kind) + "," + JSONObject.quote(url) + ")", null);
    }

    public static void updateOrders(Activity activity, List orders) {
        // A reduced copy is kept for the storyboard reports before the list is passed on.
        StoryboardUpgrade.capture(orders);
        MerchantUpdate.orders(activity, orders);
    }

    /**
     * Methods the page calls through the SatSet object. Bridge calls arrive off the main thread,
     * so work that touches views is posted to the main handler.
     */
    private static class Actions {
        private final Activity activity;
        Actions(Activity activity) { this.activity = activity; }

        @JavascriptInterface
        public void photo(String kind) {
            main.post(() -> MerchantMedia.choose(activity, kind));
        }

        @JavascriptInterface
        public void open(String action) {
            // exit268 finishes the activity directly, without posting.
            if ("exit268".equals(action)) {
                activity.finish();
                return;
            }
            main.post(() -> {
                // Order of checks matters: withdraw244, StoryboardUpgrade.action, google and
                // logout work for any activity; later actions need this activity to still own the
                // shell and a saved native root.
                if ("withdraw244".equals(action)) {
                    Withdraw244.show(activity);
                    return;
                }
                if (StoryboardUpgrade.action(activity, action)) return;
                if ("google".equals(action)) {
                    MerchantGoogleActivity.launch(activity);
                    return;
                }
                if ("logout".equals(action)) {
                    MerchantGoogleActivity.logout(activity);
                    return;
                }
                if (owner != activity || nativeRoot == null) {
                    return;
                }
                if ("notifications".equals(action)) {
                    PriorityFix.openNotifications(activity);
                } else if ("home".equals(action)) {
                    // home, profile and menu only resend the current store data to the page.
                    send();
                } else if ("profile".equals(action)) {
                    send();
                } else if ("menu".equals(action)) {
                    send();
                } else if ("toggle".equals(action)) {
                    // toggleStore takes a View parameter, so null stands in for the clicked view.
                    call(activity, "toggleStore",
                            new Class[]{View.class}, new Object[]{null});
                } else if ("sync".equals(action)) {
                    call(activity, "restoreProfile", new Class[0]);
                } else if ("login".equals(action)) {
                    call(activity, "loginDialog", new Class[0]);
                } else if ("tracking".equals(action)) {
                    call(activity, "chooseTracking", new Class[0]);
                } else {
                    // Other actions first put back the saved native root, then call ordersScreen,
                    // catalog or history for orders, catalog or omzet; any other name brings the
                    // storyboard back.
                    activity.setContentView(nativeRoot);
                    String target = "orders".equals(action) ? "ordersScreen"
                            : "catalog".equals(action) ? "catalog"
                            : "omzet".equals(action) ? "history" : null;
                    if (target == null) {
                        show(activity);
                    } else {
                        call(activity, target, new Class[0]);
                    }
                }
            });
        }

        @JavascriptInterface
        public void saveProfile(String name, String category, String address,
                                String hours, String prep) {
            // Arguments go to MerchantUpdate.save in its own order: name, address, prep, hours,
            // category.
            main.post(() -> MerchantUpdate.save(activity, name, address, prep, hours, category));
        }

        /**
         * These two hand the value to ProfilePicker150 straight from the bridge thread, without
         * posting.
         */
        @JavascriptInterface
        public void pickStore150(String id) { ProfilePicker150.pick(activity, id); }

        @JavascriptInterface
        public void saveStore150(String value) { ProfilePicker150.save(activity, value); }
    }
}
