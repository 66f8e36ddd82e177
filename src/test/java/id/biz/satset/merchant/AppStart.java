/*
 * Runs the app as a user would see it and prints each screen instead of asserting anything. start
 * begins at Splash245 and lets five seconds of main-looper time pass. follow then repeatedly
 * builds the activity the app last asked for, up to eight hops, calling settle before each lookup
 * so worker replies and page loads arrive first. Each -Dopen action is sent through the SatSet
 * interface of the current screen's WebView, and follow runs again after every one. show and print
 * write out the visible text, WebView URLs and last scripts of the screen and of any showing
 * dialog.
 */
package id.biz.satset.merchant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (see README): runs the real launcher, Splash245, then every activity the app
 * starts, in Robolectric against the stub backend, and prints what each screen shows. Options:
 * -Daccount=email puts that Google account on the device; -Dopen=a,b taps those SatSet.open
 * actions on the page shown. Not a test: surefire runs it only when asked with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.RecordingWebView.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Device.start();
        String email = System.getProperty("account", "");
        // The email is passed as both the sub and the email, the same argument order the account
        // tests use.
        if (!email.isEmpty()) Device.googleAccount(email, email);
        Activity activity = Robolectric.buildActivity(Splash245.class).setup().get();
        show(activity);
        // Advances the main looper five seconds so that anything the splash screen posts with a
        // delay runs before follow looks for a start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        activity = follow(activity);
        // An absent -Dopen gives an empty string, which splits into one empty action that is
        // skipped. A value of a,b gives two taps, in that order.
        for (String action : System.getProperty("open", "").split(",")) {
            if (action.isEmpty()) continue;
            System.out.println("== tap SatSet.open(\"" + action + "\")");
            Object bridge = shadowOf((WebView) Device.content(activity)).getJavascriptInterface("SatSet");
            // open is looked up and invoked by reflection on whatever object the page registered
            // as SatSet. A screen whose content is not a WebView fails at the cast.
            bridge.getClass().getMethod("open", String.class).invoke(bridge, action);
            activity = follow(activity);
        }
    }

    /** Starts what the app asked to start, letting its threads and pages finish each time. */
    static Activity follow(Activity current) throws Exception {
        Activity activity = current;
        // At most eight hops are followed, so activities that keep starting one another still end
        // the run.
        for (int step = 0; step < 8; step++) {
            settle(activity);
            // Starts made through the application context are checked before starts made by the
            // current activity.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) next = shadowOf(activity).getNextStartedActivity();
            // An intent without a component (an implicit one) ends the chain, as does no start at
            // all.
            if (next == null || next.getComponent() == null) break;
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        }
        show(activity);
        return activity;
    }

    /** Lets worker threads answer and shown pages (of the screen or a dialog) load, for a few seconds. */
    static void settle(Activity activity) throws Exception {
        // Forty rounds with a 100 ms sleep each give worker threads about four seconds in total to
        // post back to the main looper.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Each round searches the activity's content and, only while it is showing, the latest
            // dialog's window.
            for (View root : new View[]{Device.content(activity), dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null}) {
                if (root == null) continue;
                for (WebView web : Device.views(root, WebView.class)) {
                    // Only WebViews that have a client are reported loaded. The true tag marks
                    // each one so Device.loaded runs for it once, however many rounds pass.
                    if (shadowOf(web).getWebViewClient() != null && !Boolean.TRUE.equals(web.getTag())) {
                        web.setTag(true);
                        Device.loaded(web);
                    }
                }
            }
            Thread.sleep(100);
        }
    }

    static void show(Activity activity) {
        System.out.println("== screen: " + activity.getClass().getSimpleName()
                + (activity.isFinishing() ? " (finishing)" : ""));
        View view = Device.content(activity);
        if (view != null) print(view, "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + (dialog instanceof AlertDialog
                    ? shadowOf((AlertDialog) dialog).getTitle() + " / " + shadowOf((AlertDialog) dialog).getMessage() : ""));
            print(dialog.getWindow().getDecorView(), "  ");
        }
    }

    static void print(View view, String indent) {
        // Views that are not VISIBLE are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof WebView) {
            WebView web = (WebView) view;
            String url = shadowOf(web).getLastLoadedUrl();
            // A page shown with loadDataWithBaseURL has no last loaded URL, so its base URL is
            // printed in place of one.
            if (url == null && shadowOf(web).getLastLoadDataWithBaseURL() != null) {
                url = shadowOf(web).getLastLoadDataWithBaseURL().baseUrl + " (page from assets)";
            }
            System.out.println(indent + "WebView " + url);
            System.out.println(indent + "last script: " + shadowOf(web).getLastEvaluatedJavascript());
        }
        if (view instanceof ViewGroup) {
            // Children are printed one indent level deeper than their parent, so the output
            // mirrors the view tree.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
