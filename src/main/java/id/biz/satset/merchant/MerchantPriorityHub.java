/*
 * Presents per-order actions for a merchant activity: a payment breakdown dialog, a chat thread
 * with a send box, a problem-report form, and a map page reached through openOrder. The public
 * entry points route into openOrder, chat or issue. Chat and issue read and write under
 * /orders/<id>/ through SessionFix on worker threads, and return to the UI thread with
 * runOnUiThread before touching views, toasts or dialogs. The activity is reached by reflection,
 * using its private auth and merchantId fields and methods looked up by name, and every failure
 * ends in the shared error dialog.
 */
package id.biz.satset.merchant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Iterator;

import org.json.JSONObject;

public final class MerchantPriorityHub {
    /**
     * Background tint given to each button built by button(), with white label text on top.
     */
    private static final int RED = 0xffd60023;
    private MerchantPriorityHub() {}

    /**
     * Reads a private instance field by name. getDeclaredField only searches the runtime class
     * itself, so a field declared in a superclass of the activity throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name)
            throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * Calls a declared method on the owner's runtime class. The parameter types must match the
     * declaration exactly, and any exception thrown inside arrives wrapped in
     * InvocationTargetException.
     */
    private static Object invoke(
            Object owner, String name, Class<?>[] types, Object... args)
            throws Exception {
        java.lang.reflect.Method m =
                owner.getClass().getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(owner, args);
    }

    /**
     * Puts the native root view back on screen before calling the named no-argument page method,
     * so the page draws into the native layout. Reflection failures and exceptions from the page
     * both end in error().
     */
    private static void nativePage(Activity a, String method) {
        try {
            restoreNative(a);
            invoke(a, method, new Class<?>[0]);
        } catch (Exception e) {
            error(a, e);
        }
    }

    /**
     * Reads the static nativeRoot view from StoryboardUI and makes it the activity's content view.
     * A null root leaves the current content in place and is not treated as an error.
     */
    private static void restoreNative(Activity a)
            throws Exception {
        Class<?> c = Class.forName(
                "id.biz.satset.merchant.StoryboardUI");
        java.lang.reflect.Field f =
                c.getDeclaredField("nativeRoot");
        f.setAccessible(true);
        View root = (View) f.get(null);
        if (root != null) a.setContentView(root);
    }

    private static void error(Activity a, Exception e) {
        AlertDialog.Builder b = new AlertDialog.Builder(a)
                .setTitle("SatSet Merchant");
        // Walks the cause chain to the deepest Exception, so a reflective
        // InvocationTargetException shows the message thrown inside the called method. The walk
        // stops at a non-Exception cause such as an Error, or at a direct self-reference.
        Exception root = e;
        while (root.getCause() instanceof Exception
                && root.getCause() != root) {
            root = (Exception) root.getCause();
        }
        String d = root.getMessage();
        // A missing or blank message, or the literal text "null", is replaced with a generic retry
        // hint, so the detail line of the dialog is never empty.
        if (d == null || (d = d.trim()).isEmpty()
                || "null".equalsIgnoreCase(d)) {
            d = "Silakan coba kembali. Jika masih gagal, masuk "
                    + "ulang ke akun toko.";
        }
        b.setMessage("Belum dapat memuat data. "
                        + "Periksa koneksi dan akun toko."
                        + "\n" + d)
                .setPositiveButton("Tutup", null).show();
    }

    private static Button button(Activity a, String text) {
        Button b = new Button(a);
        b.setText(text);
        b.setTextColor(0xffffffff);
        b.setAllCaps(false);
        b.setBackgroundTintList(ColorStateList.valueOf(RED));
        return b;
    }

    private static void toast(Activity a, String t) {
        Toast.makeText(a, t, Toast.LENGTH_LONG).show();
    }

    public static void payment(Activity a, JSONObject order) {
        // Selector 5 is the payment-breakdown branch in openOrder.
        openOrder(a, order, 5);
    }

    public static void chatOrder(Activity a, JSONObject order) {
        chat(a, order);
    }

    public static void reportOrder(Activity a, JSONObject order) {
        issue(a, order);
    }

    /**
     * Returns auth.token from the activity. A null auth means no signed-in session and throws with
     * a message meant for error(); a null token inside auth is returned as null.
     */
    private static String token(Activity a)
            throws Exception {
        Object auth = field(a, "auth");
        if (auth == null) {
            throw new Exception("Masuk ke akun Merchant terlebih dahulu.");
        }
        java.lang.reflect.Field f =
                auth.getClass().getDeclaredField("token");
        f.setAccessible(true);
        return (String) f.get(auth);
    }

    /**
     * Dispatches on selected: 6 opens the activity's map(JSONObject) over the native root, 5 shows
     * the payment breakdown, 7 opens chat and 9 opens the issue form. Any other value does
     * nothing.
     */
    private static void openOrder(
            final Activity a, final JSONObject o, int selected) {
        final String id = o.optString("_id");
        if (selected == 6) {
            try {
                restoreNative(a);
                invoke(a, "map", new Class<?>[]{JSONObject.class}, o);
            } catch (Exception e) { error(a, e); }
            return;
        }
        if (selected == 5) {
            // The product subtotal prefers foodTotal, falls back to cartTotal, and then to 0. For
            // example, foodTotal 25000, fare 8000 and additionalCost 2000 give a recorded total of
            // Rp35000. The service fee and commission lines are fixed text, not read from the
            // order.
            long prod = o.optLong("foodTotal", o.optLong("cartTotal"));
            long ongkir = o.optLong("fare");
            long additional = o.optLong("additionalCost");
            new AlertDialog.Builder(a)
                    .setTitle("Rincian pembayaran #" + id)
                    .setMessage("Produk: Rp" + prod + "\n"
                            + "Ongkir: Rp" + ongkir + "\n"
                            + "Biaya tambahan: Rp" + additional + "\n"
                            + "Biaya layanan: Rp0\n"
                            + "Komisi Merchant: 0%\n"
                            + "Total terdata: Rp"
                            + (prod + ongkir + additional) + "\n"
                            + "Metode: "
                            + PaymentLabels.label(
                                    PaymentLabels.fromOrder(o))
                            + "\n\nPendapatan bersih merchant mengikuti "
                            + "penyelesaian pembayaran dan potongan yang "
                            + "berlaku.")
                    .setPositiveButton("Tutup", null).show();
            return;
        }
        if (selected == 7) {
            chat(a, o);
            return;
        }
        if (selected == 9) {
            issue(a, o);
            return;
        }
    }

    /**
     * Shows a loading dialog and fetches the messages on a worker thread, then swaps the loading
     * dialog for one listing the thread above an input box. Pressing the send button posts a new
     * message on a second thread.
     */
    private static void chat(final Activity a, final JSONObject o) {
        final String id = o.optString("_id");
        final AlertDialog ld = new AlertDialog.Builder(a)
                .setMessage("Memuat chat pesanan…").create();
        ld.show();
        new Thread(() -> {
            try {
                JSONObject all = get(a, "/orders/" + id + "/messages");
                final StringBuilder sb = new StringBuilder();
                // Each object child of the messages node becomes one "sender: text" block, in the
                // key order of the returned object. The text falls back from message to text to an
                // attachment placeholder, and children that are not objects are skipped.
                Iterator<String> it = all.keys();
                while (it.hasNext()) {
                    JSONObject m = all.optJSONObject(it.next());
                    if (m != null) {
                        sb.append(m.optString("sender", "Pengguna"))
                                .append(": ")
                                .append(m.optString("message",
                                        m.optString("text", "[lampiran]")))
                                .append("\n\n");
                    }
                }
                a.runOnUiThread(() -> {
                    ld.dismiss();
                    final EditText input = new EditText(a);
                    input.setHint("Tulis pesan untuk pesanan ini");
                    input.setMinLines(2);
                    LinearLayout pad = new LinearLayout(a);
                    pad.setOrientation(LinearLayout.VERTICAL);
                    pad.setPadding(24, 16, 24, 8);
                    TextView log = new TextView(a);
                    log.setText(sb.length() == 0
                            ? "Belum ada percakapan." : sb.toString());
                    pad.addView(log);
                    pad.addView(input);
                    Features285.quick(a, pad, input);
                    ScrollView scrollView = new ScrollView(a);
                    scrollView.addView(pad);
                    new AlertDialog.Builder(a)
                            .setTitle("Chat pesanan #" + id)
                            .setView(scrollView)
                            .setNegativeButton("Tutup", null)
                            .setPositiveButton("Kirim", (dialogInterface, which) -> {
                                // AlertDialog buttons close the dialog before this check runs, so
                                // an empty draft only produces a toast and the dialog is gone.
                                String text = input.getText().toString().trim();
                                if (text.isEmpty()) {
                                    toast(a, "Pesan masih kosong.");
                                    return;
                                }
                                new Thread(() -> {
                                    try {
                                        // The same millisecond value is the createdAt field and
                                        // the child key. Two sends in one millisecond would
                                        // therefore target one path, and the later put would
                                        // replace the earlier one.
                                        long now = System.currentTimeMillis();
                                        JSONObject saved = new JSONObject()
                                                .put("sender", "Merchant")
                                                .put("senderUid",
                                                        field(a, "merchantId"))
                                                .put("message", text)
                                                .put("createdAt", now);
                                        put(a, "/orders/" + id
                                                + "/messages/" + now, saved);
                                        a.runOnUiThread(() ->
                                                toast(a, "Pesan terkirim."));
                                    } catch (Exception e) {
                                        // Send failures are reported on the UI thread because
                                        // error() builds a dialog.
                                        a.runOnUiThread(() -> error(a, e));
                                    }
                                }, "merchant-chat-send").start();
                            }).show();
                });
            } catch (Exception e) {
                a.runOnUiThread(() -> {
                    // The loading dialog is dismissed before the error appears, so it does not
                    // stay stuck on screen after a failed load.
                    ld.dismiss();
                    error(a, e);
                });
            }
        }, "merchant-chat-load").start();
    }

    /**
     * Collects a problem description. If the description is long enough, writes a ticket with
     * status "baru" to /orders/<id>/issues/merchant_<millis> on a worker thread.
     */
    private static void issue(final Activity a,
            final JSONObject o) {
        final EditText input = new EditText(a);
        input.setHint("Jelaskan masalah pesanan");
        input.setMinLines(3);
        new AlertDialog.Builder(a)
                .setTitle("Laporkan masalah #"
                        + o.optString("_id"))
                .setView(input)
                .setNegativeButton("Batal", null)
                .setPositiveButton("Kirim laporan", (dialogInterface, which) -> {
                    String reason = input.getText().toString().trim();
                    // Length is counted after trimming, so a four-letter reason such as "rusk" is
                    // refused with a toast, while "rusak" passes.
                    if (reason.length() < 5) {
                        toast(a, "Jelaskan masalah minimal 5 karakter.");
                        return;
                    }
                    new Thread(() -> {
                        try {
                            long now = System.currentTimeMillis();
                            // The reason is stored under both reason and message. merchantUid is
                            // read from the activity's merchantId field on the worker thread.
                            JSONObject ticket = new JSONObject()
                                    .put("reason", reason)
                                    .put("message", reason)
                                    .put("sender", "merchant")
                                    .put("merchantUid",
                                            field(a, "merchantId"))
                                    .put("status", "baru")
                                    .put("createdAt", now);
                            put(a, "/orders/" + o.optString("_id")
                                    + "/issues/merchant_" + now, ticket);
                            a.runOnUiThread(() -> toast(a,
                                    "Laporan tersimpan dan dapat "
                                            + "ditinjau Admin."));
                        } catch (Exception e) {
                            a.runOnUiThread(() -> error(a, e));
                        }
                    }, "merchant-issue-send").start();
                }).show();
    }

    private static JSONObject get(Activity a, String path)
            throws Exception {
        // SessionFix is initialized with the activity before every request. The second argument is
        // passed as null.
        SessionFix.initialize(a);
        return SessionFix.get(path, null);
    }

    private static void put(
            Activity a, String p, JSONObject b) throws Exception {
        SessionFix.initialize(a);
        SessionFix.put(p, null, b);
    }
}
