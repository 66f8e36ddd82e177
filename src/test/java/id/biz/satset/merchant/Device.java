package id.biz.satset.merchant;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part for tests and the start command: the stub backend (stubs/Backend.java, started
 * when nothing listens on 127.0.0.1:443), the Google account on the device, the web pages'
 * loading, and waiting for the app's worker threads.
 */
public final class Device {
    static final String SECRET = "satset-stub-secret";
    static Process stub;

    private Device() {}

    /**
     * Starts the stub backend unless one already listens, and empties its tree. The home page's
     * replayed order script starts empty, as in a fresh process.
     */
    public static void backend() throws Exception {
        start();
        database("DELETE", "", null);
        java.lang.reflect.Field replay = StoryboardUI.class.getDeclaredField("currentOrder");
        replay.setAccessible(true);
        replay.set(null, "");
    }

    /** Starts the stub backend unless one already listens. */
    public static void start() throws Exception {
        allowPatch();
        if (!listening()) {
            stub = new ProcessBuilder("java", "stubs/Backend.java")
                    .redirectOutput(new File("target/stub.log")).redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> stub.destroy()));
            long end = System.currentTimeMillis() + 60_000;
            while (!listening()) {
                if (System.currentTimeMillis() > end || !stub.isAlive()) throw new IllegalStateException("stub did not start");
                Thread.sleep(200);
            }
        }
    }

    /**
     * Android's HttpURLConnection sends PATCH; the JVM's refuses it. The host lets its one unused
     * method name, TRACE, stand for PATCH (needs --add-opens java.base/java.net=ALL-UNNAMED).
     */
    static void allowPatch() throws Exception {
        java.lang.reflect.Field field = HttpURLConnection.class.getDeclaredField("methods");
        field.setAccessible(true);
        String[] methods = (String[]) field.get(null);
        for (int i = 0; i < methods.length; i++) if (methods[i].equals("TRACE")) methods[i] = "PATCH";
    }

    static boolean listening() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 443), 500);
            return true;
        } catch (Exception closed) {
            return false;
        }
    }

    /** Writes to or reads the stub's tree with the database secret. */
    public static String database(String method, String path, Object body) throws Exception {
        return http(method, "https://merchant-rtdb.example/" + path + ".json?auth=" + SECRET,
                body == null ? null : body.toString(), "application/json");
    }

    public static JSONObject read(String path) throws Exception {
        String text = database("GET", path, null).trim();
        return text.equals("null") ? new JSONObject() : new JSONObject(text);
    }

    static String http(String method, String url, String body, String type) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        int code = c.getResponseCode();
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) in.transferTo(bytes);
            if (code >= 400) throw new IllegalStateException(code + " " + bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }

    /** A stand-in Google ID token: the claims in a JWT body; the stub reads them. */
    public static String googleToken(String sub, String email) throws Exception {
        String claims = new JSONObject().put("sub", sub).put("email", email).put("email_verified", true).toString();
        return "e30." + Base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + ".stand-in";
    }

    /** Puts a Google account with its ID token on the device, as a user who added it would. */
    public static Account googleAccount(String sub, String email) throws Exception {
        Account account = new Account(email, "com.google");
        AccountManager manager = AccountManager.get(RuntimeEnvironment.getApplication());
        shadowOf(manager).addAccount(account);
        manager.setAuthToken(account, MerchantGoogleActivity.AUDIENCE, googleToken(sub, email));
        return account;
    }

    /** Signs the account in at the stub; the reply has localId, idToken and refreshToken. */
    public static JSONObject signIn(String sub, String email) throws Exception {
        return new JSONObject(http("POST", MerchantGoogleActivity.SIGN_IN, new JSONObject()
                .put("postBody", "id_token=" + googleToken(sub, email) + "&providerId=google.com")
                .put("requestUri", "http://localhost").put("returnSecureToken", true).toString(), "application/json"));
    }

    /** The saved session of an owner signed in to the store, as MerchantGoogleActivity leaves it. */
    public static JSONObject session(String sub, String email, String store) throws Exception {
        JSONObject reply = signIn(sub, email);
        RuntimeEnvironment.getApplication().getSharedPreferences("merchantAccount", Context.MODE_PRIVATE).edit()
                .putString("uid", reply.getString("localId")).putString("idToken", reply.getString("idToken"))
                .putString("refreshToken", reply.getString("refreshToken"))
                .putLong("expiry", System.currentTimeMillis() + 3_540_000L).putString("provider", "google.com")
                .putString("email", email).putString("resolvedMerchantId113", store == null ? reply.getString("localId") : store)
                .commit();
        return reply;
    }

    public interface Check { boolean ok() throws Exception; }

    /** Runs the main looper until the condition holds, while the app's threads work. */
    public static void until(Check condition) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.ok()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    /**
     * Lets the app's worker threads of a test finish and runs what they post, so no reply of one
     * test reaches the next one's device.
     */
    public static void settle() throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getName();
            if (name.startsWith("merchant-") || name.startsWith("satset-") || name.startsWith("Thread-"))
                thread.join(Math.max(1, end - System.currentTimeMillis()));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Like until, while the app's clock runs too: delayed work such as polls comes due. */
    public static void ticking(Check condition) throws Exception {
        until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
            return condition.ok();
        });
    }

    /** The content view of the activity. */
    public static View content(Activity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** A page's call of a bridge method, as the page's script makes it. */
    public static Object call(WebView web, String bridge, String method, Object... args) throws Exception {
        Object target = shadowOf(web).getJavascriptInterface(bridge);
        for (java.lang.reflect.Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                Object result = m.invoke(target, args);
                shadowOf(Looper.getMainLooper()).idle();
                return result;
            }
        }
        throw new NoSuchMethodException(bridge + "." + method);
    }

    /** A tap on a home page control: SatSet.open(action). */
    public static void open(Activity activity, String action) throws Exception {
        call((WebView) content(activity), "SatSet", "open", action);
    }

    /** The views of a type under root, in layout order. */
    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /** The text view (button, field) under root showing or hinting the text. */
    public static <T extends android.widget.TextView> T text(View root, Class<T> type, String text) {
        for (T view : views(root, type)) {
            if (text.equals(String.valueOf(view.getText())) || text.equals(String.valueOf(view.getHint()))) return view;
        }
        throw new AssertionError("no " + type.getSimpleName() + " \"" + text + "\"");
    }

    public static boolean shows(View root, String text) {
        for (android.widget.TextView view : views(root, android.widget.TextView.class)) {
            if (String.valueOf(view.getText()).contains(text)) return true;
        }
        return false;
    }

    /** The web engine finishing the page that was loaded. */
    public static void loaded(WebView web) {
        String url = shadowOf(web).getLastLoadedUrl();
        if (url == null) url = shadowOf(web).getLastLoadDataWithBaseURL().baseUrl;
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every script the app ran in a WebView, in order. */
    public static List<String> scripts() {
        return RecordingWebView.scripts;
    }

    /** Keeps every evaluated script, not only the last one. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            synchronized (scripts) { scripts.add(script); }
            super.evaluateJavascript(script, callback);
        }
    }
}
