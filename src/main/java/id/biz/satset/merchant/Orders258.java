/*
 * Shows the merchant's order list as a full-screen dialog wrapping a WebView that loads a bundled
 * HTML asset, and connects that page to the hosting activity through reflection. open() builds at
 * most one live Host per activity, and update() and failed() pass the activity's results to that
 * host only while it is alive. The host asks the activity to load orders and arms a 25-second
 * timeout. It converts each received order into an annotated JSON item and pushes the list into
 * the page. The page's flags and the data decide when publishing or the failure view can run,
 * because page load and data arrival may finish in either order.
 */
package id.biz.satset.merchant;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import id.biz.satset.growth.Hub;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Orders258 {
  /**
   * One host per activity. The WeakHashMap holds activity keys weakly, and the dismiss listener in
   * show() also removes the entry.
   */
  static final Map<Activity, Host> live = new WeakHashMap<>();

  /**
   * Looks only at fields declared on the object's own runtime class. A field inherited from a
   * superclass throws NoSuchFieldException, which callers treat as failure.
   */
  static Object field(Object o, String n) throws Exception {
    java.lang.reflect.Field f = o.getClass()
        .getDeclaredField(n);
    f.setAccessible(true);
    return f.get(o);
  }

  /**
   * The parameter types must match the declared signature exactly, e.g. new
   * Class<?>[]{boolean.class} for loadOrders(boolean).
   */
  static Object invoke(Object o, String n, Class<?>[] p, Object... a)
      throws Exception {
    java.lang.reflect.Method m = o.getClass()
        .getDeclaredMethod(n, p);
    m.setAccessible(true);
    return m.invoke(o, a);
  }

  /**
   * The receiver passed to invoke is null, so the named MerchantSync method must be static.
   */
  static Object sync(String n, Class<?>[] p, Object... a) throws Exception {
    Class<?> c = Class.forName("id.biz.satset.merchant.MerchantSync");
    java.lang.reflect.Method m = c.getDeclaredMethod(n, p);
    m.setAccessible(true);
    return m.invoke(null, a);
  }

  /**
   * Returns early when a live host exists, so repeated calls do not stack dialogs. Any exception,
   * such as the constructor rejecting a missing account or an unreadable asset, ends in a toast.
   */
  public static void open(Activity a) {
    try {
      Host h = live.get(a);
      if (h != null && h.alive()) return;
      h = new Host(a);
      live.put(a, h);
      h.show();
    } catch (Exception e) {
      Toast.makeText(a, "Pesanan belum dapat dibuka. Coba lagi.",
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * With no live host the list is dropped.
   */
  public static void update(Activity a, ArrayList<?> items) {
    Host h = live.get(a);
    if (h != null && h.alive()) h.receive(items);
  }

  /**
   * Yields true exactly when a live host exists for the activity.
   */
  public static boolean consume(Activity a, ArrayList<?> items) {
    Host h = live.get(a);
    return h != null && h.alive();
  }

  public static void failed(Activity a) {
    Host h = live.get(a);
    if (h != null && h.alive()) h.fail();
  }

  /**
   * Holds the dialog, WebView and last converted list for one activity. uid and merchant are
   * captured once, so alive() can tell when the account or merchant has changed underneath.
   */
  public static final class Host {
    final Activity activity;
    final String uid;
    final String merchant;
    final Dialog dialog;
    final WebView web;
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Maps order id to the untouched source object from the last receive(), so page actions work
     * on the activity's data, not the annotated copy.
     */
    final Map<String, JSONObject> records = new HashMap<>();
    /**
     * Posted by load(); removed by receive(), fail() and dismissal.
     */
    final Runnable timeout = () -> fail();
    JSONObject data;
    boolean pageReady = false;
    /**
     * Set by fail() and never reset; onPageFinished only acts on it while no data has arrived.
     */
    boolean failed = false;

    Host(Activity a) throws Exception {
      activity = a;
      uid = activity.getSharedPreferences("merchantAccount", Activity.MODE_PRIVATE)
          .getString("uid", "");
      merchant = (String) field(a, "merchantId");
      // An empty uid or missing merchant id aborts construction, which open() turns into a toast.
      if (uid.isEmpty() || merchant == null || merchant.isEmpty()) throw new Exception();
      dialog = new Dialog(a,
          android.R.style.Theme_Material_Light_NoActionBar);
      web = new WebView(a);
      web.setBackgroundColor(0xfff7f9fc);
      WebSettings s = web.getSettings();
      s.setJavaScriptEnabled(true);
      s.setDomStorageEnabled(true);
      web.getSettings().setAllowFileAccess(false);
      web.getSettings().setAllowContentAccess(false);
      // Exposes this host's @JavascriptInterface methods to page scripts under the name Orders.
      web.addJavascriptInterface(this, "Orders");
      Printer158.attach(a, web);
      Hub.attach(web);
      web.setWebViewClient(new WebViewClient() {
        // publish() runs both here and after receive(), so whichever of the page load and the data
        // finishes last delivers the list. A failure that came before the page is shown now.
        public void onPageFinished(WebView v, String u) {
          pageReady = true;
          if (failed && data == null) fail();
          publish();
        }

        public boolean shouldOverrideUrlLoading(WebView v, String u) {
          // Returning true blocks every navigation, so the WebView keeps showing the loaded asset.
          return true;
        }
      });
      // Reads the asset fully in 4096-byte chunks, then decodes it as UTF-8.
      InputStream input = a.getAssets().open("orders258.html");
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int count;
      while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
      input.close();
      // The base URL gives the page an https origin on a reserved .invalid host that never
      // resolves.
      web.loadDataWithBaseURL("https://satset.invalid/",
          output.toString("UTF-8"), "text/html", "UTF-8", null);
    }

    void show() {
      dialog.setContentView(web);
      dialog.setOnKeyListener((d, code, event) -> {
        // Back is consumed on both key-down and key-up, so the dialog never closes on its own.
        // Only key-up calls the page's back(), so one press acts once.
        if (code == KeyEvent.KEYCODE_BACK) {
          if (event.getAction() == KeyEvent.ACTION_UP) web.evaluateJavascript("back()", null);
          return true;
        }
        return false;
      });
      // Cleanup runs in this order: stop the timeout, drop the map entry (if it is still this host)
      // so open() builds a fresh host, detach and destroy the WebView, then restore the home page.
      dialog.setOnDismissListener(d -> {
        handler.removeCallbacks(timeout);
        if (live.get(activity) == this) live.remove(activity);
        web.removeJavascriptInterface("Orders");
        web.destroy();
        restoreHome();
      });
      // The window is stretched to full screen with resize-on-keyboard, then load() starts the
      // first fetch.
      dialog.show();
      dialog.getWindow()
          .setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      dialog.getWindow()
          .setStatusBarColor(0xff142b49);
      dialog.getWindow()
          .setNavigationBarColor(0xfff7f9fc);
      dialog.getWindow()
          .setSoftInputMode(
              WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
      load();
    }


    /**
     * Restores the main page only if the activity is still running, the account and merchant are
     * unchanged, and StoryboardUI's static owner is this activity with a WebView in its static web
     * field. Any reflection error shows a toast.
     */
    void restoreHome() {
      try {
        if (activity.isFinishing() || activity.isDestroyed() || !uid.equals(activity.getSharedPreferences("merchantAccount", Activity.MODE_PRIVATE)
            .getString("uid", "")) || !merchant.equals(field(activity, "merchantId"))) return;
        Class<?> c = Class.forName("id.biz.satset.merchant.StoryboardUI");
        java.lang.reflect.Field owner = c.getDeclaredField("owner");
        java.lang.reflect.Field pageField = c.getDeclaredField("web");
        owner.setAccessible(true);
        pageField.setAccessible(true);
        Object value = pageField.get(null);
        if (owner.get(null) != activity || !(value instanceof WebView)) return;
        WebView page = (WebView) value;
        activity.setContentView(page);
        page.evaluateJavascript("go('home')", null);
      } catch (Exception e) {
        Toast.makeText(
            activity,
            "Beranda belum dapat ditampilkan. Buka ulang aplikasi.",
            Toast.LENGTH_SHORT).show();
      }
    }

    boolean alive() {
      try {
        // Any reflection error counts as not alive.
        return dialog.isShowing() && !activity.isFinishing() && !activity.isDestroyed() && uid.equals(activity.getSharedPreferences("merchantAccount", Activity.MODE_PRIVATE)
            .getString("uid", "")) && merchant.equals(field(
                activity,
                "merchantId"));
      } catch (Exception e) {
        return false;
      }
    }

    /**
     * Asks the activity for orders, then keeps exactly one pending timeout by removing before
     * posting. If loadOrders throws, fail() runs at once.
     */
    void load() {
      if (!alive()) return;
      try {
        invoke(activity, "loadOrders", new Class<?>[]{boolean.class}, true);
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, 25000);
      } catch (Exception e) {
        fail();
      }
    }

    /**
     * Before the page has loaded, the timeout is cancelled and the failure is kept for
     * onPageFinished to show.
     */
    void fail() {
      handler.removeCallbacks(timeout);
      failed = true;
      // Also reached from the timeout runnable; the page's failure view appears only once the page
      // is ready.
      if (pageReady && alive()) web.evaluateJavascript("showFailure()",
          null);
    }

    void receive(ArrayList<?> items) {
      // Rebuilds records and the list from scratch on every call. Any exception, such as a
      // non-JSONObject element or a reflection error, sends the whole call to fail() and leaves
      // data unchanged.
      try {
        JSONArray out = new JSONArray();
        records.clear();
        for (Object raw : items) {
          JSONObject source = (JSONObject) raw;
          // Prefers "_id", then "id"; e.g. {"id":"A1"} gives "A1". Orders with neither are
          // skipped.
          String id = source.optString("_id", source.optString("id", ""));
          if (id.isEmpty()) continue;
          // Deep copy via text round-trip, so the underscore keys added below never land in the
          // source kept in records.
          JSONObject item = new JSONObject(source.toString());
          String state = String.valueOf(sync("displayState", new Class<?>[]{JSONObject.class}, source));
          boolean done = (Boolean) sync(
              "done",
              new Class<?>[]{String.class},
              state);
          boolean canceled = (Boolean) sync(
              "cancelled",
              new Class<?>[]{String.class},
              state);
          // Order of tests matters. Done or cancelled goes to history first; whole-string matches
          // then pick delivery, ready or process. Anything else, e.g. SEARCHING, falls to new.
          String group = done || canceled ? "history"
              : state.matches("PICKED_UP|ORDER_PICKED_UP|ON_TRIP|DELIVERING|ON_DELIVERY|TO_DROPOFF|IN_TRANSIT") ? "delivery"
                  : state.equals("READY") ? "ready"
                      : state.matches("MERCHANT_ACCEPTED|PREPARING") ? "process"
                          : "new";
          // E.g. state PREPARING, neither done nor cancelled, group process, gives "Sedang
          // diproses".
          String label = done ? "Selesai" : canceled ? "Dibatalkan"
              : group.equals("delivery") ? "Diantar driver"
                  : group.equals("ready") ? "Siap diambil"
                      : state.equals("PREPARING") ? "Sedang diproses"
                          : state.equals("MERCHANT_ACCEPTED") ? "Diterima"
                              : group.equals("new") ? "Pesanan baru" : state;
          // Steps new → MERCHANT_ACCEPTED → PREPARING → READY, cleared unless
          // MerchantSync.allowed(state, next) returns TRUE. An empty value means no forward step
          // is offered.
          String next = group.equals("new") ? "MERCHANT_ACCEPTED"
              : state.equals("MERCHANT_ACCEPTED") ? "PREPARING"
                  : state.equals("PREPARING") ? "READY" : "";
          if (!next.isEmpty() && !Boolean.TRUE.equals(sync(
              "allowed",
              new Class<?>[]{String.class, String.class}, state, next))) next = "";
          item.put("_id", id)
              .put("_state", state)
              .put("_group", group)
              .put("_label", label)
              .put("_next", next)
              .put("_total", invoke(activity, "orderTotal", new Class<?>[]{JSONObject.class}, source));
          // Uses PaymentLabels by reflection. On any failure it falls back to the raw "payment"
          // string or the placeholder.
          try {
            Class<?> labels = Class.forName("id.biz.satset.merchant.PaymentLabels");
            Object payment = labels.getMethod("fromOrder", JSONObject.class).invoke(null, source);
            item.put("_pay", labels.getMethod("label", String.class).invoke(null, payment));
          } catch (Exception e) {
            item.put("_pay", source.optString("payment", "Belum tercatat"));
          }
          // With duplicate ids both items reach the page, but records keeps only the later source.
          records.put(id, source);
          out.put(item);
        }
        data = new JSONObject().put("items", out)
            .put("updatedAt", System.currentTimeMillis());
        // Data arrived, so the pending timeout must not later overwrite the list with the failure
        // view.
        handler.removeCallbacks(timeout);
        publish();
      } catch (Exception e) {
        fail();
      }
    }

    void publish() {
      // Requires the page loaded, the host alive and data present. The JSON text is inlined as the
      // argument to the page's receive().
      if (pageReady && alive() && data != null) web.evaluateJavascript(
          "receive(" + data.toString() + ")", null);
    }

    @JavascriptInterface
    public void close() {
      // Bridge calls arrive off the UI thread, so each one hops to it before touching views.
      activity.runOnUiThread(dialog::dismiss);
    }

    @JavascriptInterface
    public void refresh() {
      activity.runOnUiThread(this::load);
    }

    @JavascriptInterface
    public void action(String id, String action) {
      activity.runOnUiThread(() -> {
        if (!alive()) return;
        JSONObject order = records.get(id);
        if (order == null) {
          Toast.makeText(
              activity,
              "Muat ulang pesanan sebelum melanjutkan.",
              Toast.LENGTH_SHORT).show();
          return;
        }
        try {
          if (Merchant157Bridge.handle(this, order, action)) return;
          if (action.equals("callCustomer154")) {
            callCustomer154(order);
            return;
          }
          if (action.equals("callDriver154")) {
            callDriver154(order);
            return;
          }
          if (action.equals("next")) {
            // Recomputes the step from the source order's current state. Here only SEARCHING leads
            // to MERCHANT_ACCEPTED, unlike the wider new group in receive(). No step or a refused
            // step throws, which becomes the toast below.
            String state = String.valueOf(sync("displayState", new Class<?>[]{JSONObject.class}, order));
            String next = state.equals("SEARCHING") ? "MERCHANT_ACCEPTED"
                : state.equals("MERCHANT_ACCEPTED") ? "PREPARING"
                    : state.equals("PREPARING") ? "READY" : "";
            if (next.isEmpty() || !Boolean.TRUE.equals(sync(
                "allowed",
                new Class<?>[]{String.class, String.class}, state, next))) throw new Exception();
            String title = next.equals("MERCHANT_ACCEPTED") ? "Terima pesanan?"
                : next.equals("PREPARING") ? "Mulai proses pesanan?"
                    : "Pesanan siap diambil?";
            new AlertDialog.Builder(activity).setTitle(title)
                .setMessage("Pastikan rincian pesanan sudah sesuai sebelum melanjutkan.")
                .setNegativeButton("Batal", null)
                .setPositiveButton("Lanjutkan", (d, w) -> {
                  // Rechecked because the confirmation may be answered after dismissal or an
                  // account change.
                  if (alive()) try {
                    invoke(activity, "updateStatus", new Class<?>[]{JSONObject.class, String.class}, order, next);
                  } catch (Exception e) {
                    Toast.makeText(activity, "Perubahan belum tersimpan. Coba lagi.", Toast.LENGTH_SHORT).show();
                  }
                })
                .show();
            return;
          }
          if (action.equals("packingPhoto")) {
            Features285.evidence(activity, order);
            return;
          }
          // Maps names to the index passed to the activity's orderAction with no dialog; e.g.
          // "chat" gives 10. Unknown names return silently.
          int which = action.equals("cancel") ? 6
              : action.equals("people") ? 7
                  : action.equals("tracking") ? 8
                      : action.equals("payment") ? 9
                          : action.equals("chat") ? 10
                              : action.equals("report") ? 11 : -1;
          if (which < 0) return;
          invoke(activity, "orderAction",
              new Class<?>[]{JSONObject.class, DialogInterface.class, int.class}, order, null,
              which);
        } catch (Exception e) {
          Toast.makeText(
              activity,
              "Tindakan belum tersedia. Muat ulang pesanan.",
              Toast.LENGTH_SHORT).show();
        }
      });
    }

    private void callCustomer154(JSONObject order) {
      try {
        // Tries customerPhone, then customer.phone, then receiverPhone, then phone.
        String raw = order.optString("customerPhone", "");
        if (raw.isEmpty()) {
          JSONObject customer = order.optJSONObject("customer");
          if (customer != null) raw = customer.optString("phone", "");
          if (raw.isEmpty()) raw = order.optString("receiverPhone", order.optString("phone", ""));
        }
        // Keeps only + and digits; e.g. "0812 3456 789" becomes "08123456789" (11 digits) and
        // passes 8–15. A + not at the start fails the match.
        String phone = raw.replaceAll("[^+0-9]", "");
        if (!phone.matches("\\+?[0-9]{8,15}")) throw new Exception();
        // ACTION_DIAL only fills in the dialer. With no dialer app, startActivity throws and the
        // toast shows.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null));
        activity.startActivity(intent);
        return;
      } catch (Exception ignored) {
        Toast.makeText(activity, "Nomor pelanggan atau aplikasi telepon belum tersedia.", Toast.LENGTH_SHORT).show();
      }
    }

    private void callDriver154(JSONObject order) {
      try {
        // Tries driverPhone, then driver.phone; validation and dialing match callCustomer154.
        String raw = order.optString("driverPhone", "");
        if (raw.isEmpty()) {
          JSONObject driver = order.optJSONObject("driver");
          if (driver != null) raw = driver.optString("phone", "");
          if (raw.isEmpty()) raw = order.optString("driverPhone", order.optString("__driverPhoneMissing154", ""));
        }
        String phone = raw.replaceAll("[^+0-9]", "");
        if (!phone.matches("\\+?[0-9]{8,15}")) throw new Exception();
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null));
        activity.startActivity(intent);
        return;
      } catch (Exception ignored) {
        Toast.makeText(activity, "Nomor driver atau aplikasi telepon belum tersedia.", Toast.LENGTH_SHORT).show();
      }
    }

  }
}
