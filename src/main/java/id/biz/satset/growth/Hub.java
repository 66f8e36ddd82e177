/*
 * Connects in-app HTML tool pages in WebViews to a backend gateway, acting as merchant, driver or
 * customer depending on the package name. A page calls a Bridge method, the work runs on a shared
 * two-thread pool, and the session token comes from the host app's own classes through reflection.
 * Each request is posted as a JSON envelope to one endpoint, and the result returns to the page by
 * evaluating a receive function. Two pieces of static state link separate calls: ACTIVE holds the
 * latest bridge per activity, and exportBytes holds a pending CSV between exportCsv and result.
 * The code also draws pickup QR codes, scans them with the camera for drivers, and runs a
 * staff-account mode for merchants.
 */
package id.biz.satset.growth;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.print.PrintManager;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class Hub {
  /**
   * Request code for the CSV create-document intent; result ignores activity results carrying any
   * other code.
   */
  static final int SAVE = 32751;
  /**
   * Bridge calls, QR frame decodes and staff sign-in share these two threads, so two slow gateway
   * requests can delay frame decoding.
   */
  static final ExecutorService IO = Executors.newFixedThreadPool(2);
  /**
   * Weak keys let finished activities be collected. Each activity keeps only its most recently
   * shown or exporting bridge, and a dialog's dismiss removes the entry only if it still points to
   * that dialog's bridge.
   */
  static final Map<Activity, Bridge> ACTIVE = new WeakHashMap<>();
  /**
   * Marks WebViews that already received the interfaces, so repeated attach calls on one view
   * inject nothing twice.
   */
  static final Map<WebView, Boolean> ATTACHED = new WeakHashMap<>();
  /**
   * Only one export can be pending at a time: a second exportCsv before result overwrites the
   * first, and result clears it once read.
   */
  static byte[] exportBytes;

  /**
   * Walks the ContextWrapper chain until it finds an Activity. It returns null when the chain ends
   * at a context that is not a wrapper, such as an application context.
   */
  static Activity activity(Context c) {
    while (c instanceof ContextWrapper) {
      if (c instanceof Activity) return (Activity) c;
      c = ((ContextWrapper) c).getBaseContext();
    }
    return null;
  }

  /**
   * Does nothing if the view has no Activity behind it or was attached before. The Bridge gets no
   * dialog, so it counts as embedded and replies through receive276. Ops279.attach runs after each
   * interface is added.
   */
  public static void attach(WebView view) {
    Activity activity = activity(view.getContext());
    if (activity == null || ATTACHED.containsKey(view)) return;
    ATTACHED.put(view, true);
    view.addJavascriptInterface(new Entry(activity), "Growth275");
    Ops279.attach(view);
    view.addJavascriptInterface(new Bridge(activity, view, null), "Tools276");
    Ops279.attach(view);
  }

  /**
   * Reads a declared field through reflection. Passing a Class reads a static field; passing an
   * instance reads that object's field. getDeclaredField searches only the exact class, not its
   * superclasses, and throws if the name is absent.
   */
  static Object field(Object owner, String name) throws Exception {
    Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(owner instanceof Class ? null : owner);
  }

  // The app flavour is derived from the package name.
  static String role(Activity activity) {
    // "driver" is tested first, so a package containing both words resolves to driver. Any package
    // with neither word is treated as merchant.
    return activity.getPackageName().contains("driver") ? "driver" :
        (activity.getPackageName().contains("delivery") ? "customer" : "merchant");
  }

  /**
   * Returns {uid, token} for the current role. Callers use index 0 to detect account changes and
   * index 1 as the bearer token. Reflection failures arrive wrapped in InvocationTargetException,
   * which error unwraps.
   */
  static String[] session(Activity activity) throws Exception {
    String role = role(activity);
    if (role.equals("merchant")) {
      Class<?> helper = Class.forName("id.biz.satset.merchant.SessionFix");
      Method m = helper.getDeclaredMethod("session", Context.class);
      m.setAccessible(true);
      return (String[]) m.invoke(null, activity);
    }
    if (role.equals("driver")) {
      Class<?> helper = Class.forName("id.biz.satset.driver.FirebaseRest");
      Method m = helper.getDeclaredMethod("ensure", boolean.class);
      m.setAccessible(true);
      // ensure(false) runs before the static fields are read, so the reads see whatever state it
      // leaves behind. String.valueOf turns a null field into the text "null".
      m.invoke(null, false);
      return new String[] {
          String.valueOf(field(helper, "sessionUid")),
          String.valueOf(field(helper, "idToken"))
      };
    }
    Class<?> helper = Class.forName("id.biz.satset.delivery.CustomerGoogleSession88");
    Method m = helper.getDeclaredMethod("oldToken", Context.class);
    m.setAccessible(true);
    String token = (String) m.invoke(null, activity);
    // The customer uid comes from preferences and defaults to an empty string when none is stored.
    String uid = activity.getSharedPreferences("satset_firebase_session_v1", Context.MODE_PRIVATE)
        .getString("uid", "");
    return new String[] {uid, token};
  }

  static String error(Throwable e) {
    // Reflection wraps exceptions thrown inside invoked methods, so the cause is unwrapped to let
    // that method's own message reach the page.
    if (e instanceof InvocationTargetException && e.getCause() != null) e = e.getCause();
    String message = e.getMessage();
    return message == null ? "Permintaan belum berhasil. Coba lagi." : message;
  }

  static Object request(Activity activity, String role, String path, String method,
                        JSONObject body) throws Exception {
    // Looks the session up again on every request, so each call uses whatever token the host
    // currently has.
    return requestToken(role, path, method, body, session(activity)[1]);
  }

  /**
   * Every call is a POST to one gateway endpoint, with the real role, path, method and body
   * carried inside a JSON envelope. The reply must be a JSON object whose string field "body"
   * holds JSON. JSONTokener parses it into any JSON value; for example, {"body":"{\"a\":1}"}
   * returns a JSONObject with a = 1.
   */
  public static Object requestToken(String role, String path, String method,
                                    JSONObject body, String token) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL("https://api-gateway.example/v1/database").openConnection();
    try {
      c.setRequestMethod("POST");
      c.setConnectTimeout(15000);
      c.setReadTimeout(30000);
      // With redirects off, a 3xx reply is read as an ordinary response instead of being followed.
      c.setInstanceFollowRedirects(false);
      c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      c.setRequestProperty("Authorization", "Bearer " + token);
      c.setDoOutput(true);
      // With org.json on Android, putting a null body removes the key, so the envelope carries no
      // "body" field when body is null.
      JSONObject payload = new JSONObject().put("role", role).put("path", path)
          .put("method", method).put("body", body);
      try (OutputStream out = c.getOutputStream()) {
        out.write(payload.toString().getBytes("UTF-8"));
      }
      int status = c.getResponseCode();
      // Statuses of 400 and above are read from the error stream, which may be null, hence the
      // null check below.
      InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      if (in != null) {
        try (InputStream input = in) {
          byte[] b = new byte[8192];
          int n;
          while ((n = input.read(b)) != -1) {
            // Stops before writing any chunk that would push the total past 8 MiB. For example,
            // 8,388,000 bytes already buffered plus an 8,192-byte read throws.
            if (bytes.size() + n > 8_388_608) {
              throw new Exception("Data terlalu besar. Pilih periode lebih pendek.");
            }
            bytes.write(b, 0, n);
          }
        }
      }
      // An empty or non-JSON reply makes the JSONObject constructor throw, which surfaces as that
      // parser's message.
      JSONObject envelope = new JSONObject(bytes.toString("UTF-8"));
      if (status >= 400) throw new Exception(envelope.optString("error", "Server belum menerima permintaan."));
      if (!envelope.has("body")) {
        throw new Exception("Worker belum mendukung fitur ini. Pasang pembaruan Worker 2.4.8.");
      }
      return new JSONTokener(envelope.getString("body")).nextValue();
    } finally {
      c.disconnect();
    }
  }

  // Routes merchant catalog writes through the worker, using the token from the "auth" query parameter.
  public static String[] catalogTransport(String method, String url,
                                          String body, String role) throws Exception {
    // Returning null means this method does not take the request: any non-merchant role, any GET,
    // or any URL outside the catalog host, the listed roots or the .json suffix.
    if (!role.equals("merchant") || method.equals("GET")) return null;
    URI uri = new URI(url);
    if (!"https".equals(uri.getScheme())
        || !"catalog-db.example".equals(uri.getHost())
        || !uri.getPath().endsWith(".json")) return null;
    // Drops the leading slash and the ".json" suffix; for example, "/merchantMenus/abc.json"
    // becomes "merchantMenus/abc".
    String path = uri.getPath().substring(1, uri.getPath().length() - 5);
    // Only the first path segment is checked against the allowed collections.
    String root = path.split("/")[0];
    if (!Arrays.asList("merchantMenus", "merchantCategories", "merchantToppings", "merchants")
        .contains(root)) return null;
    String token = "";
    String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
    // Parameters without '=' are skipped by the length check. If "auth" appears more than once,
    // the last one wins.
    for (String part : query.split("&")) {
      String[] keyValue = part.split("=", 2);
      if (keyValue[0].equals("auth") && keyValue.length == 2) {
        token = URLDecoder.decode(keyValue[1], "UTF-8");
      }
    }
    if (token.isEmpty()) throw new Exception("Sesi Merchant belum tersedia.");
    // A null or empty body is sent with no "body" key.
    JSONObject parsedBody = body == null || body.isEmpty() ? null : new JSONObject(body);
    Object data = requestToken(role, path, method, parsedBody, token);
    // The status is always "200", because every failure throws instead of returning.
    return new String[] {"200", data.toString(), null};
  }

  public static void decorate(Activity activity, AlertDialog.Builder dialog, JSONObject order) {
    String service = order.optString("service").toLowerCase();
    // The regex acts as a substring test for "food" on the lowercased service name.
    if (service.matches(".*food.*")) {
      dialog.setNeutralButton("PIN Pengambilan", (d, w) -> show(activity));
    }
  }

  /**
   * Opens a full-screen dialog with the growth275 page. The bridge has a dialog, so it is not
   * embedded and replies through receive275. The bridge replaces any earlier entry in ACTIVE for
   * this activity.
   */
  public static void show(Activity activity) {
    if (activity.isFinishing()) return;
    Dialog dialog = new Dialog(activity);
    WebView view = new WebView(activity);
    Bridge b = new Bridge(activity, view, dialog);
    ACTIVE.put(activity, b);
    view.getSettings().setJavaScriptEnabled(true);
    view.getSettings().setAllowFileAccess(true);
    view.getSettings().setAllowFileAccessFromFileURLs(false);
    view.getSettings().setAllowUniversalAccessFromFileURLs(false);
    view.addJavascriptInterface(b, "Tools275");
    Ops279.attach(view);
    view.setBackgroundColor(0xFFF6F7FA);
    view.setWebViewClient(new WebViewClient() {
      @Override public void onPageFinished(WebView view, String url) {
        // Each finished page load pushes an "init" message with an empty object to the page.
        b.send("init", new JSONObject(), null);
      }
      @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true blocks navigation, so the view stays on the growth275 asset and any other
        // URL is refused.
        return !url.startsWith("file:///android_asset/growth275.html");
      }
    });
    dialog.setContentView(view);
    dialog.setOnDismissListener(d -> {
      // Marking the bridge closed makes send drop replies from work still running. The view is
      // destroyed only after the bridge stops writing to it.
      if (ACTIVE.get(activity) == b) ACTIVE.remove(activity);
      b.closed = true;
      view.destroy();
    });
    dialog.show();
    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    dialog.getWindow().setStatusBarColor(0xFFC71038);
    view.loadUrl("file:///android_asset/growth275.html");
  }

  /**
   * Same dialog setup as show, but the bridge is forced to embedded mode, so it is exposed as
   * Tools276, replies through receive276 and sends no init message. The page name is appended to
   * the query unencoded.
   */
  public static void showFeatures(Activity activity, String page) {
    if (activity.isFinishing()) return;
    Dialog dialog = new Dialog(activity);
    WebView view = new WebView(activity);
    Bridge b = new Bridge(activity, view, dialog);
    b.embedded = true;
    ACTIVE.put(activity, b);
    view.getSettings().setJavaScriptEnabled(true);
    view.getSettings().setAllowFileAccess(true);
    view.getSettings().setAllowFileAccessFromFileURLs(false);
    view.getSettings().setAllowUniversalAccessFromFileURLs(false);
    view.addJavascriptInterface(b, "Tools276");
    Ops279.attach(view);
    view.setBackgroundColor(0xFFF7F7FA);
    view.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return !url.startsWith("file:///android_asset/merchant277.html");
      }
    });
    dialog.setContentView(view);
    dialog.setOnDismissListener(d -> {
      if (ACTIVE.get(activity) == b) ACTIVE.remove(activity);
      b.closed = true;
      view.destroy();
    });
    dialog.show();
    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    dialog.getWindow().setStatusBarColor(0xFFCF0033);
    view.loadUrl("file:///android_asset/merchant277.html?page=" + page);
  }

  /**
   * Interface exposed to attached pages. JavaScript interface methods run off the UI thread, so
   * each method posts its dialog work to the UI thread.
   */
  public static final class Entry {
    final Activity activity;
    Entry(Activity activity) {
      this.activity = activity;
    }

    @JavascriptInterface
    public void open() {
      activity.runOnUiThread(() -> show(activity));
    }

    @JavascriptInterface
    public void openPromos() {
      activity.runOnUiThread(() -> showFeatures(activity, "promos"));
    }

    @JavascriptInterface
    public void openReviews() {
      activity.runOnUiThread(() -> showFeatures(activity, "reviews"));
    }
  }

  public static final class Bridge {
    final Activity activity;
    final WebView webView;
    final Dialog dialog;
    /**
     * Allows one call in flight per bridge. call sets it and the worker clears it in its finally
     * block.
     */
    final AtomicBoolean busy = new AtomicBoolean();
    /**
     * Chooses which page function receives replies: receive276 when true, receive275 otherwise.
     */
    boolean embedded;
    /**
     * Written on the UI thread by the dismiss listener and read inside send's UI runnable.
     */
    volatile boolean closed;
    /**
     * The last valid store id. Later calls that omit "mid" reuse it.
     */
    String mid = "";
    String exportText = "";

    Bridge(Activity activity, WebView webView, Dialog dialog) {
      this.activity = activity;
      this.webView = webView;
      this.dialog = dialog;
      // A bridge without a dialog starts embedded; showFeatures sets embedded itself even though
      // it passes a dialog.
      embedded = dialog == null;
    }

    /**
     * Builds and evaluates a JavaScript call on the UI thread. id and error are quoted as JSON
     * strings and data is inserted through toString; for example, send("init", {}, null) runs
     * window.receive275("init",{},null). The call is dropped once the bridge is closed or the
     * activity is finishing.
     */
    void send(String id, Object data, String error) {
      activity.runOnUiThread(() -> {
        if (closed || activity.isFinishing()) return;
        try {
          webView.evaluateJavascript((embedded ? "window.receive276(" : "window.receive275(") +
              JSONObject.quote(id) + "," + (data == null ? "null" : data.toString()) + "," +
              (error == null ? "null" : JSONObject.quote(error)) + ")", null);
        } catch (Exception ignored) {}
      });
    }

    @JavascriptInterface
    public void close() {
      // For an attached bridge without a dialog, this does nothing.
      activity.runOnUiThread(() -> { if (dialog != null) dialog.dismiss(); });
    }

    @JavascriptInterface
    public void call(String id, String method, String raw) {
      // A second call while one is running is answered at once with an error instead of queued.
      if (!busy.compareAndSet(false, true)) {
        send(id, null, "Permintaan sebelumnya masih berjalan.");
        return;
      }
      IO.execute(() -> {
        try {
          // The uid is read before the work and compared after it, so a reply fetched under one
          // account is never delivered after a switch to another.
          String originalUid = session(activity)[0];
          JSONObject body = new JSONObject(raw);
          Object data;
          String role = role(activity);
          if (method.equals("init")) {
            data = new JSONObject().put("role", role);
            if (role.equals("merchant")) {
              // Reads the activity's merchantId field first and falls back to the intent extra
              // when that reflection fails.
              try { ((JSONObject) data).put("merchantId", String.valueOf(field(activity, "merchantId"))); }
              catch (Exception ignored) { ((JSONObject) data).put("merchantId",
                  activity.getIntent().getStringExtra("merchantId")); }
            }
          } else if (role.equals("merchant")) {
            if (method.equals("me")) {
              data = request(activity, role, "merchantToolsV275/me", "GET", body);
            } else {
              // The id is validated and stored before the method allowlist is checked, so even an
              // unsupported method updates the remembered store.
              String requestedMid = body.optString("mid", mid);
              if (!requestedMid.matches("[A-Za-z0-9_-]{1,128}")) throw new Exception("Pilih toko terlebih dahulu.");
              mid = requestedMid;
              String httpMethod = body.optString("method", "GET");
              // "method" and "mid" are routing fields, so they are removed before the body goes to
              // the gateway.
              body.remove("method");
              body.remove("mid");
              if (!Arrays.asList("overview", "busy", "schedule", "staff", "orders",
                  "analytics", "finance", "prep", "stage", "substitution", "qr", "receipt",
                  "catalog", "promos", "reviews", "reviewReply", "activity").contains(method)) {
                throw new Exception("Menu tidak didukung");
              }
              data = request(activity, role, "merchantToolsV275/" + mid + "/" + method, httpMethod, body);
              if (method.equals("qr")) {
                JSONObject qr = (JSONObject) data;
                // Adds an "image" data URL rendered from the server's payload string.
                qr.put("image", qr(qr.getString("payload")));
              }
            }
          } else if (role.equals("customer") &&
              Arrays.asList("shopReviews", "shopRate", "shopPromos").contains(method)) {
            // Maps shopReviews to reviews with GET, shopRate to rate with PATCH, and shopPromos to
            // promos with GET.
            data = request(activity, role, "customerMerchantV277/" +
                (method.equals("shopReviews") ? "reviews" :
                    (method.equals("shopRate") ? "rate" : "promos")), method.equals("shopRate") ? "PATCH" : "GET", body);
          } else if (method.equals("orders")) {
            // Reached only by driver and customer roles, because every merchant method is handled
            // above.
            JSONObject orders = (JSONObject) request(activity, role, "orders", "GET", body);
            JSONArray result = new JSONArray();
            Iterator<String> keys = orders.keys();
            while (keys.hasNext()) {
              String key = keys.next();
              JSONObject order = orders.getJSONObject(key);
              // Drops orders whose status matches a terminal word case-insensitively. For example,
              // "completed" matches COMPLET and is dropped, while "ON_DELIVERY" is kept; each kept
              // order gets its map key as "id".
              if (!order.optString("status").matches("(?i).*(CANCEL|COMPLET|DONE|SELESAI|EXPIRED|FINISH).*")) {
                result.put(order.put("id", key));
              }
            }
            data = new JSONObject().put("items", result);
          } else if (role.equals("customer") && method.equals("respond")) {
            String oid = body.getString("orderId");
            if (!oid.matches("[A-Za-z0-9_-]{1,128}")) throw new Exception("Pesanan tidak valid");
            data = request(activity, role, "customerSubstitutionV275/" + oid, "PATCH", body);
          } else {
            throw new Exception("Menu tidak didukung");
          }
          if (!originalUid.equals(session(activity)[0])) throw new Exception("Akun berubah. Buka kembali menu ini.");
          send(id, data, null);
        } catch (Throwable e) {
          send(id, null, error(e));
        } finally {
          // Released in finally, so a failed call never leaves the bridge locked.
          busy.set(false);
        }
      });
    }

    @JavascriptInterface
    public void scan(String oid) {
      activity.runOnUiThread(() -> {
        // Other roles and order ids failing the pattern are ignored without any reply to the page.
        if (!role(activity).equals("driver")) return;
        if (!oid.matches("[A-Za-z0-9_-]{1,128}")) return;
        new Scan(activity, this, oid).open();
      });
    }

    @JavascriptInterface
    public void exportCsv(String text) {
      // Text over 2,000,000 characters is dropped with no reply.
      if (text.length() > 2_000_000) return;
      exportText = text;
      activity.runOnUiThread(() -> {
        // Re-registers this bridge so result can route the save outcome here even if another
        // dialog was shown since.
        ACTIVE.put(activity, this);
        try {
          // A UTF-8 byte order mark is prepended before the text.
          exportBytes = ("\ufeff" + exportText).getBytes("UTF-8");
          Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
              .setType("text/csv")
              .addCategory(Intent.CATEGORY_OPENABLE)
              .putExtra(Intent.EXTRA_TITLE, "SatSet-Laporan-" + System.currentTimeMillis() + ".csv");
          activity.startActivityForResult(intent, SAVE);
        } catch (Exception e) {
          send("export", null, error(e));
        }
      });
    }

    @JavascriptInterface
    public void print() {
      activity.runOnUiThread(() -> {
        try {
          PrintManager manager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
          // Prints whatever the bridge's WebView is currently showing, through the system print
          // dialog.
          manager.print("Nota SatSet", webView.createPrintDocumentAdapter("Nota SatSet"), null);
        } catch (Exception e) { send("print", null, error(e)); }
      });
    }
  }

  /**
   * Renders the payload as a 560×560 QR code, sets each pixel black or white, and returns it as a
   * PNG data URL with no line breaks.
   */
  static String qr(String payload) throws Exception {
    BitMatrix matrix = new QRCodeWriter()
        .encode(payload, BarcodeFormat.QR_CODE, 560, 560);
    Bitmap bitmap = Bitmap.createBitmap(560, 560, Bitmap.Config.ARGB_8888);
    for (int y = 0; y < 560; y++) {
      for (int x = 0; x < 560; x++) bitmap.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    bitmap.recycle();
    return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(),
        Base64.NO_WRAP);
  }

  /**
   * Expects the host activity to forward its activity results here. A cancelled save, or one with
   * no target URI, answers "export" with a cancellation error.
   */
  public static void result(Activity activity, int request, int result, Intent data) {
    if (request != SAVE) return;
    Bridge b = ACTIVE.get(activity);
    try {
      if (result == Activity.RESULT_OK && data != null && data.getData() != null) {
        byte[] bytes = exportBytes;
        // Cleared before writing, so one export is written at most once. If no export is pending,
        // the save reports an error.
        exportBytes = null;
        if (bytes == null) throw new Exception("Laporan belum tersedia.");
        try (OutputStream out = activity.getContentResolver().openOutputStream(data.getData())) {
          out.write(bytes);
        }
        if (b != null) b.send("export", new JSONObject().put("saved", true), null);
      } else if (b != null) {
        b.send("export", null, "Penyimpanan dibatalkan.");
      }
    } catch (Exception e) {
      if (b != null) b.send("export", null, error(e));
    }
  }

  /**
   * Shows a camera preview and decodes frames on the IO pool until a QR for the given order is
   * accepted, fails, or the dialog closes.
   */
  static final class Scan implements SurfaceHolder.Callback, Camera.PreviewCallback {
    final Activity activity;
    final Bridge bridge;
    final String oid;
    Camera camera;
    Dialog dialog;
    /**
     * decoding keeps one frame in flight. finished stops all further frames after success, failure
     * or dismiss.
     */
    volatile boolean decoding;
    volatile boolean finished;

    Scan(Activity activity, Bridge bridge, String oid) {
      this.activity = activity;
      this.bridge = bridge;
      this.oid = oid;
    }

    void open() {
      // Without camera permission, this only requests it and asks the user to tap scan again.
      // Nothing here resumes scanning after the permission is granted.
      if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
        activity.requestPermissions(new String[] {Manifest.permission.CAMERA}, 32752);
        Toast.makeText(activity, "Izinkan kamera, lalu tekan Pindai QR kembali.", Toast.LENGTH_LONG).show();
        return;
      }
      dialog = new Dialog(activity);
      LinearLayout layout = new LinearLayout(activity);
      layout.setOrientation(LinearLayout.VERTICAL);
      TextView title = new TextView(activity);
      title.setText("Pindai QR pengambilan dari Merchant");
      title.setTextSize(18);
      title.setPadding(20, 25, 20, 25);
      layout.addView(title);
      SurfaceView preview = new SurfaceView(activity);
      preview.getHolder().addCallback(this);
      // Weight 1 with zero height lets the preview fill the space between the title and the cancel
      // button.
      layout.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
      Button cancel = new Button(activity);
      cancel.setText("Batal");
      cancel.setOnClickListener(v -> dialog.dismiss());
      layout.addView(cancel);
      dialog.setContentView(layout);
      dialog.setOnDismissListener(d -> {
        finished = true;
        release();
      });
      dialog.show();
      dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Safe to call repeatedly. The preview callback is cleared before stopping, so no frame
     * arrives for a released camera.
     */
    void release() {
      if (camera != null) {
        try {
          camera.setPreviewCallback(null);
          camera.stopPreview();
          camera.release();
        } catch (Exception ignored) {}
        camera = null;
      }
    }

    @Override public void surfaceCreated(SurfaceHolder holder) {
      try {
        // Opens the default camera, sets NV21 and continuous focus when supported, and rotates the
        // preview 90 degrees.
        camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewFormat(android.graphics.ImageFormat.NV21);
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
          parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        camera.setParameters(parameters);
        camera.setDisplayOrientation(90);
        camera.setPreviewDisplay(holder);
        camera.setPreviewCallback(this);
        camera.startPreview();
      } catch (Exception e) {
        dialog.dismiss();
        bridge.send("scan", null, "Kamera belum bisa dibuka. Tutup aplikasi lain yang memakai kamera.");
      }
    }

    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }
    @Override public void surfaceDestroyed(SurfaceHolder holder) { release(); }

    @Override public void onPreviewFrame(byte[] data, Camera camera) {
      if (decoding || finished) return;
      decoding = true;
      Camera.Size size = camera.getParameters().getPreviewSize();
      // The frame is copied so the background decode works on its own array.
      byte[] frame = data.clone();
      IO.execute(() -> {
        try {
          // Uses the full preview size and decodes only the luminance plane of the NV21 frame.
          PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame, size.width, size.height,
              0, 0, size.width, size.height, false);
          Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
          hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
          hints.put(DecodeHintType.TRY_HARDER, true);
          Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
          JSONObject qr = new JSONObject(result.getText());
          // The QR must be JSON with v equal to 275 and the same orderId. A readable but wrong
          // code ends the scan with an error instead of retrying.
          if (qr.optInt("v") != 275 || !oid.equals(qr.optString("orderId"))) {
            throw new Exception("QR bukan untuk pesanan ini.");
          }
          // The dismiss listener may already have set finished while this frame was decoding.
          if (finished) return;
          finished = true;
          activity.runOnUiThread(() -> dialog.dismiss());
          Object response = request(activity, "driver", "driverQrV275/" + oid, "PATCH",
              new JSONObject().put("token", qr.getString("token")));
          bridge.send("scan", response, null);
        } catch (NotFoundException ignored) {
        } catch (Throwable e) {
          finished = true;
          activity.runOnUiThread(() -> dialog.dismiss());
          bridge.send("scan", null, error(e));
        } finally {
          decoding = false;
        }
      });
    }
  }

  /**
   * Returns false, leaving the host screen alone, unless staff mode is stored. Otherwise it
   * replaces the activity's content with a staff screen and opens the tools dialog immediately.
   */
  public static boolean staffStartup(Activity activity) {
    SharedPreferences tools = activity.getSharedPreferences("merchantTools275", Context.MODE_PRIVATE);
    if (!tools.getBoolean("staffMode", false)) return false;
    LinearLayout layout = new LinearLayout(activity);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setPadding(25, 60, 25, 20);
    TextView title = new TextView(activity);
    title.setText("SatSet Merchant · Akun Staf");
    title.setTextSize(22);
    layout.addView(title);
    Button open = new Button(activity);
    open.setText("Buka Operasional Toko");
    open.setOnClickListener(v -> show(activity));
    layout.addView(open);
    Button leave = new Button(activity);
    leave.setText("Keluar akun staf");
    leave.setOnClickListener(v -> {
      // Leaving clears both preference files and recreates the activity, so the next start no
      // longer sees staffMode.
      activity.getSharedPreferences("merchantTools275", Context.MODE_PRIVATE).edit().clear().apply();
      activity.getSharedPreferences("merchantAccount", Context.MODE_PRIVATE).edit().clear().apply();
      activity.recreate();
    });
    layout.addView(leave);
    activity.setContentView(layout);
    show(activity);
    return true;
  }

  public static void staffButton(Activity activity, LinearLayout parent) {
    Button staff = new Button(activity);
    staff.setText("Sudah diundang? Masuk sebagai staf");
    staff.setAllCaps(false);
    staff.setTextColor(0xFFC71038);
    parent.addView(staff, 0);
    // Uses the idToken from the activity's "session" field. The account counts as invited when any
    // store lists a role other than owner.
    staff.setOnClickListener(v -> IO.execute(() -> {
      try {
        JSONObject session = (JSONObject) field(activity, "session");
        JSONObject me = (JSONObject) requestToken("merchant", "merchantToolsV275/me", "GET",
            new JSONObject(), session.getString("idToken"));
        JSONArray stores = me.getJSONArray("stores");
        boolean invited = false;
        for (int i = 0; i < stores.length(); i++) {
          if (!stores.getJSONObject(i).getString("role").equals("owner")) invited = true;
        }
        if (!invited) throw new Exception("Email Google ini belum diundang sebagai staf.");
        activity.getSharedPreferences("merchantAccount", Context.MODE_PRIVATE).edit().clear()
            .putString("uid", session.getString("localId"))
            .putString("idToken", session.getString("idToken"))
            .putString("refreshToken", session.getString("refreshToken"))
            .putLong("expiry", System.currentTimeMillis() + 3_300_000L)
            .putString("provider", "google.com")
            .apply();
        activity.getSharedPreferences("merchantTools275", Context.MODE_PRIVATE).edit().putBoolean("staffMode", true).apply();
        activity.runOnUiThread(() -> {
          try {
            activity.startActivity(new Intent(activity, Class.forName("id.biz.satset.merchant.MainActivity")));
            // Staff mode is saved before the merchant activity starts, so staffStartup picks it up
            // there.
            activity.finish();
          } catch (Exception e) {
            Toast.makeText(activity, error(e), Toast.LENGTH_LONG).show();
          }
        });
      } catch (Throwable e) {
        activity.runOnUiThread(() -> Toast.makeText(activity, error(e), Toast.LENGTH_LONG).show());
      }
    }));
  }
}
