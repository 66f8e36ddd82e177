/*
 * Shows a full-screen dialog whose WebView loads a bundled catalog page and lets that page read
 * and change one merchant's menus and categories through a JavaScript bridge. Each activity has at
 * most one live instance in a weak map, and opening another section first dismisses the old
 * dialog. Work off the UI thread runs on a single-thread executor. The merchant id is read from
 * the activity by reflection and the token comes from FirebaseRest by reflection. Reads and writes
 * go through CatalogAccess134, and results return to the page as window.* calls made by emit on
 * the UI thread. Picked photos arrive through result() under request code 253, and only one
 * mutation may be queued or running at a time.
 */
package id.biz.satset.merchant;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import id.biz.satset.growth.Hub;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Catalog253 {
    /**
     * Keyed weakly by activity, so a destroyed activity does not keep its entry. result() uses
     * this map to find which instance a picked photo belongs to.
     */
    private static final Map<Activity, Catalog253> LIVE = new WeakHashMap<>();
    private final Activity activity;
    private final Dialog dialog;
    private final WebView web;
    /**
     * A single thread runs catalog loads, mutations and photo processing one at a time, in the
     * order they are submitted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * True only when opened on the "stock" section. It makes photo() do nothing and makes mutate
     * reject every op except stockStatus.
     */
    private final boolean stockOnly;
    /**
     * Guarded by locking on this instance. mutate sets it before queuing work and the finally
     * block clears it. A mutate that arrives while it is set is dropped and the page gets no
     * reply.
     */
    private boolean busy = false;

    /**
     * Builds, shows and registers the dialog in one step, so creating an instance is enough to
     * open it. section is one of the names chosen in action().
     */
    private Catalog253(Activity host, String section) {
        activity = host;
        stockOnly = section.equals("stock");
        dialog = new Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar);
        web = new WebView(activity);
        web.setBackgroundColor(0xfff7f9fc);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setAllowFileAccess(true);
        // Pages loaded from file URLs may not read other file URLs or content from other origins.
        web.getSettings().setAllowFileAccessFromFileURLs(false);
        web.getSettings().setAllowUniversalAccessFromFileURLs(false);
        // The page reaches Bridge under the name "Catalog". The dismiss listener removes only this
        // interface.
        web.addJavascriptInterface(new Bridge(), "Catalog");
        web.addJavascriptInterface(new MerchantNav108(activity, dialog), "MerchantNav108");
        Hub.attach(web);
        web.setWebViewClient(new WebViewClient() {
            // This runs after every finished page load, reloads included. Each time it selects the
            // section's tab and starts a fresh catalog load. JSONObject.quote makes the section a
            // JS string literal.
            @Override public void onPageFinished(WebView view, String url) {
                emit("selectTab", JSONObject.quote(section));
                load();
            }
        });
        dialog.setContentView(web);
        // The back key never dismisses the dialog directly. Both down and up events are consumed,
        // and back() is evaluated only on ACTION_UP, so one press calls it once.
        dialog.setOnKeyListener((d, code, event) -> {
            if (code == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP) web.evaluateJavascript("back()", null);
                return true;
            }
            return false;
        });
        // shutdown() still lets queued tasks run, but their emits are discarded because the dialog
        // is no longer showing.
        // The listener runs after dismiss() returns, so a newer instance may already be registered
        // for the activity; only this instance's own entry is removed.
        dialog.setOnDismissListener(d -> {
            if (LIVE.get(activity) == this) LIVE.remove(activity);
            web.removeJavascriptInterface("Catalog");
            web.destroy();
            io.shutdown();
        });
        dialog.show();
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setStatusBarColor(0xff142b49);
        dialog.getWindow().setNavigationBarColor(0xffffffff);
        dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The instance is registered after show() and before the page starts loading, so result()
        // can find it while the page is open.
        LIVE.put(activity, this);
        web.loadUrl("file:///android_asset/catalog253.html");
    }

    /**
     * Returns false for ids it does not own so the caller can handle them elsewhere. It maps
     * stock263 to "stock", categories to "categories", toppings253 to "toppings", and both menu
     * and catalog to "products".
     */
    public static boolean action(Activity host, String id) {
        if (!Arrays.asList("menu", "catalog", "categories", "toppings253", "stock263").contains(id)) return false;
        Catalog253 old = LIVE.get(host);
        // The old dialog's dismiss listener destroys its WebView. The new instance registers itself
        // for the same activity.
        if (old != null) old.dialog.dismiss();
        new Catalog253(host, id.equals("stock263") ? "stock" : id.equals("categories") ? "categories" : id.equals("toppings253") ? "toppings" : "products");
        return true;
    }

    /**
     * Reads a field by reflection. getDeclaredField only sees fields declared on the runtime class
     * itself, not inherited ones, and a missing field throws.
     */
    private Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
    // Calls a static method of FirebaseRest by reflection.
    private Object rest(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = Class.forName("id.biz.satset.merchant.FirebaseRest").getDeclaredMethod(name, types);
        method.setAccessible(true);
        // The target is null because the method is static. The wrapped cause is unwrapped so its
        // message reaches the page. If that message is null, fail() later shows its generic
        // connection text.
        try { return method.invoke(null, args); }
        catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw new Exception(cause == null ? "Koneksi gagal" : cause.getMessage());
        }
    }
    /**
     * String.valueOf turns a null field into "null", hence that check. The id is rejected if it
     * contains . # $ [ ] or /, because it is used as a single path segment such as
     * /merchantMenus/<id>.
     */
    private String merchant() throws Exception {
        String id = String.valueOf(field(activity, "merchantId"));
        if (id.isEmpty() || id.equals("null") || id.matches(".*[.#$\\[\\]/].*")) throw new Exception("Sesi toko tidak tersedia. Masuk kembali.");
        return id;
    }
    private String token() throws Exception {
        // Calls FirebaseRest.auth(activity) and reads the "token" field of the object it returns.
        return String.valueOf(field(rest("auth", new Class[]{Context.class}, activity), "token"));
    }
    /**
     * get and patch delegate to CatalogAccess134 and pass this instance along.
     */
    private JSONObject get(String path, String token) throws Exception {
        return CatalogAccess134.get(this, path, token);
    }
    private void patch(String path, String token, JSONObject value) throws Exception {
        CatalogAccess134.patch(this, path, token, value);
    }
    private void emit(String method, String json) {
        // json is spliced into the script as is, so callers must pass valid JS: a quoted string or
        // JSON text. Calls made after the dialog closes are dropped, which is how late results
        // from the executor are discarded.
        activity.runOnUiThread(() -> { if (dialog.isShowing()) web.evaluateJavascript("window." + method + "(" + json + ")", null); });
    }
    /**
     * A null message gets a fixed fallback text. The message is quoted so it reaches the page as a
     * string argument.
     */
    private void fail(Exception e) {
        String message = e.getMessage();
        emit("catalogError", JSONObject.quote(message == null ? "Periksa koneksi dan coba lagi." : message));
    }
    /**
     * A missing node becomes an empty object, so receiveCatalog always gets both "menus" and
     * "categories".
     */
    private void load() {
        io.execute(() -> {
            try {
                String id = merchant();
                String token = token();
                JSONObject menus = get("/merchantMenus/" + id, token);
                JSONObject categories = get("/merchantCategories/" + id, token);
                JSONObject result = new JSONObject().put("menus", menus == null ? new JSONObject() : menus).put("categories", categories == null ? new JSONObject() : categories);
                emit("receiveCatalog", result.toString());
            } catch (Exception e) { fail(e); }
        });
    }
    /**
     * A missing array passes. Otherwise it allows at most 200 options, each with a trimmed name of
     * 1–60 characters and no comma, and a price from 0 to 100,000,000, where a missing price reads
     * as -1 and fails. Names must be unique ignoring case, so "Keju" after "keju" makes names.add
     * return false and throws. Names are later joined with ", " into the legacy variants string,
     * so a comma inside a name could not be told apart.
     */
    private static void validateOptions(JSONObject data, String name) throws Exception {
        JSONArray options = data.optJSONArray(name);
        if (options == null) return;
        if (options.length() > 200) throw new Exception("Maksimal 200 pilihan.");
        Set<String> names = new HashSet<>();
        for (int i = 0; i < options.length(); i++) {
            JSONObject option = options.getJSONObject(i);
            String label = option.optString("name").trim();
            long price = option.optLong("price", -1);
            if (label.isEmpty() || label.length() > 60 || label.contains(",") || price < 0 || price > 100_000_000 || !names.add(label.toLowerCase(Locale.ROOT)))
                throw new Exception("Periksa nama dan harga variasi / topping. Nama tidak boleh sama atau mengandung koma.");
        }
    }

    /**
     * Returns true for request code 253 even when no instance is open or the pick was cancelled,
     * so the caller treats the result as consumed.
     */
    public static boolean result(Activity host, int requestCode, int resultCode, Intent data) {
        if (requestCode != 253) return false;
        Catalog253 live = LIVE.get(host);
        if (live == null) return true;
        if (resultCode != Activity.RESULT_OK || data == null) return true;
        live.io.execute(() -> {
            try {
                byte[] raw;
                try (InputStream in = host.getContentResolver().openInputStream(data.getData())) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    // Size is checked after each chunk, so reading stops at most 8192 bytes past
                    // the 20,000,000-byte limit.
                    for (int n; (n = in.read(buffer)) != -1;) { out.write(buffer, 0, n); if (out.size() > 20_000_000) throw new Exception("Pilih foto di bawah 20 MB."); }
                    raw = out.toByteArray();
                }
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                // With inJustDecodeBounds set, only the width and height are read and no pixels
                // are allocated.
                BitmapFactory.decodeByteArray(raw, 0, raw.length, bounds);
                if (bounds.outWidth <= 0) throw new Exception("Gambar tidak dapat dibaca.");
                bounds.inSampleSize = 1;
                while (Math.max(bounds.outWidth, bounds.outHeight) / bounds.inSampleSize > 960) bounds.inSampleSize *= 2;
                bounds.inJustDecodeBounds = false;
                Bitmap bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.length, bounds);
                if (bitmap == null) throw new Exception("Foto tidak dapat dimuat.");
                ByteArrayOutputStream encoded = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, encoded);
                bitmap.recycle();
                // A 280,000-byte JPEG becomes about 373,000 base64 characters plus the prefix.
                // That stays under the 400,000-character limit productSave applies.
                if (encoded.size() > 280_000) throw new Exception("Foto terlalu besar. Pilih foto lebih kecil.");
                // Sent as a data URI for preview. productSave strips the "data:image/...," prefix
                // before saving.
                live.emit("receivePhoto", JSONObject.quote("data:image/jpeg;base64," + Base64.encodeToString(encoded.toByteArray(), Base64.NO_WRAP)));
            } catch (Exception e) { live.fail(e); }
        });
        return true;
    }

    /**
     * JavascriptInterface methods run on a WebView background thread, so each UI step is posted
     * with runOnUiThread.
     */
    public final class Bridge {
        @JavascriptInterface public void close() { activity.runOnUiThread(() -> dialog.dismiss()); }
        /**
         * Queues another load. The busy flag does not guard it.
         */
        @JavascriptInterface public void refresh() { load(); }
        @JavascriptInterface public void photo() {
            if (stockOnly) return;
            activity.runOnUiThread(() -> {
                try {
                    Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                    pick.setType("image/*");
                    pick.addCategory(Intent.CATEGORY_OPENABLE);
                    // Request code 253 is the only one result() accepts. The host activity has to
                    // pass its activity results to result() for the photo to arrive.
                    activity.startActivityForResult(Intent.createChooser(pick, "Pilih foto menu"), 253);
                } catch (Exception e) { fail(e); }
            });
        }
        @JavascriptInterface public void mutate(String payload) {
            // Check-and-set happens under the lock, so two quick calls from the page cannot both
            // queue a mutation.
            synchronized (Catalog253.this) { if (busy) return; busy = true; }
            io.execute(() -> {
                String requestId = "";
                try {
                JSONObject request = new JSONObject(payload);
                // Echoed back in both the success and the error reply so the page can match them.
                // It stays empty if the payload failed to parse.
                requestId = request.optString("_requestId287");
                String id = merchant();
                String token = token();
                String op = request.getString("op");
                String targetId = request.optString("id");
                // These checks run in order before any op, including those Groups287 handles. Only
                // categoryAdd and productSave may omit an id, and any id given must be 1–160
                // characters from [A-Za-z0-9_-].
                if (stockOnly && !op.equals("stockStatus")) throw new Exception("Detail menu hanya dapat diedit melalui Menu.");
                if (!op.equals("categoryAdd") && !op.equals("productSave") && targetId.isEmpty()) throw new Exception("Pilih data yang valid.");
                if (!targetId.isEmpty() && !targetId.matches("[A-Za-z0-9_-]{1,160}")) throw new Exception("ID data tidak valid.");
                // Only a menu already archived with deleted:true can be removed for good. A
                // missing record counts as success. The re-read after delete confirms that the
                // server really dropped it.
                if (op.equals("archiveDelete")) {
                    String path = "/merchantMenus/" + id + "/" + targetId;
                    JSONObject current = get(path, token);
                    if (current != null && current.length() != 0) {
                        if (!current.optBoolean("deleted")) throw new Exception("Menu bukan arsip. Muat ulang daftar sebelum menghapus.");
                        CatalogAccess134.delete(path, token);
                        JSONObject after = get(path, token);
                        if (after != null && after.length() != 0) throw new Exception("Arsip belum terhapus dari server. Sinkronkan dan coba lagi.");
                    }
                } else if (Groups287.handle(id, token, request)) {
                    // Already handled by Groups287.
                } else if (op.equals("productBulkPatch")) {
                    // Reached only when Groups287.handle returned false. The target menu must
                    // exist, have a name and not be archived.
                    String path = "/merchantMenus/" + id + "/" + targetId;
                    JSONObject current = get(path, token);
                    if (current == null || !current.has("name") || current.optBoolean("deleted")) throw new Exception("Menu atau perubahan tidak valid. Sinkronkan daftar dan coba lagi.");
                    String field = request.getString("field");
                    JSONObject patch = new JSONObject();
                    // Each field builds its own patch. "updatedAt" is added to every one of them
                    // just before saving.
                    if (field.equals("sharedVariations")) patch = Shared286.patch(request, current);
                    else if (field.equals("sortOrder")) patch = Features285.orderPatch(request);
                    else if (field.equals("price")) {
                        long price = request.getLong("value");
                        if (price < 0 || price > 100_000_000) throw new Exception("Menu atau perubahan tidak valid. Sinkronkan daftar dan coba lagi.");
                        patch.put(field, price);
                    } else if (field.equals("category")) {
                        String category = request.getString("value");
                        if (category.length() > 60) throw new Exception("Menu atau perubahan tidak valid. Sinkronkan daftar dan coba lagi.");
                        patch.put(field, category);
                    } else if (field.equals("availability")) {
                        boolean available = request.getBoolean("value");
                        // active and soldOut are always written as opposites.
                        patch.put("active", available).put("soldOut", !available);
                    } else throw new Exception("Menu atau perubahan tidak valid. Sinkronkan daftar dan coba lagi.");
                    patch(path, token, patch.put("updatedAt", System.currentTimeMillis()));
                } else if (op.equals("categoryAdd")) {
                    // The trimmed name must be 2–60 characters with no comma and must not match a
                    // non-deleted category ignoring case. The new key is "CAT-" plus a random
                    // UUID.
                    String name = request.getString("name").trim();
                    if (name.length() < 2 || name.length() > 60 || name.contains(",")) throw new Exception("Nama kategori harus 2–60 karakter, tanpa koma.");
                    JSONObject categories = get("/merchantCategories/" + id, token);
                    if (categories != null) for (Iterator<String> keys = categories.keys(); keys.hasNext();) {
                        JSONObject category = categories.optJSONObject(keys.next());
                        if (category != null && !category.optBoolean("deleted") && name.equalsIgnoreCase(category.optString("name")))
                            throw new Exception("Kategori sudah tersedia.");
                    }
                    patch("/merchantCategories/" + id + "/CAT-" + UUID.randomUUID(), token, new JSONObject()
                        .put("name", name).put("deleted", false).put("merchantId", id).put("updatedAt", System.currentTimeMillis()));
                } else if (op.equals("categoryDelete")) {
                    // This is a soft delete, allowed only when no non-deleted menu uses the
                    // category. Menus store the category name, not its key, so the match is by
                    // name ignoring case.
                    JSONObject category = get("/merchantCategories/" + id, token).optJSONObject(targetId);
                    if (category == null) throw new Exception("Kategori tidak ditemukan.");
                    JSONObject menus = get("/merchantMenus/" + id, token);
                    if (menus != null) for (Iterator<String> keys = menus.keys(); keys.hasNext();) {
                        JSONObject menu = menus.optJSONObject(keys.next());
                        if (menu != null && !menu.optBoolean("deleted") && menu.optString("category").equalsIgnoreCase(category.optString("name")))
                            throw new Exception("Kategori masih digunakan. Pindahkan kategori menu terlebih dahulu.");
                    }
                    patch("/merchantCategories/" + id + "/" + targetId, token, new JSONObject().put("deleted", true).put("updatedAt", System.currentTimeMillis()));
                } else if (op.equals("productSave")) {
                    JSONObject data = request.getJSONObject("data");
                    String name = data.optString("name").trim();
                    long price = data.optLong("price", -1);
                    if (name.length() < 2 || name.length() > 100 || price < 0 || price > 100_000_000) throw new Exception("Periksa nama dan harga menu.");
                    if (targetId.isEmpty()) {
                        // A new menu takes its key from the page's createId. If that key already
                        // exists, its createdAt is kept, so a repeated create keeps the first
                        // timestamp. New menus start not sold out and default to active.
                        targetId = request.optString("createId");
                        if (!targetId.matches("MENU-[A-Za-z0-9_-]{1,120}")) throw new Exception("ID menu tidak valid.");
                        JSONObject existingNew = get("/merchantMenus/" + id + "/" + targetId, token);
                        data.put("createdAt", existingNew == null ? System.currentTimeMillis() : existingNew.optLong("createdAt", System.currentTimeMillis()));
                        data.put("active", data.optBoolean("active", true)).put("soldOut", false);
                    } else {
                        JSONObject existing = get("/merchantMenus/" + id + "/" + targetId, token);
                        if (existing == null || !existing.has("name") || existing.optBoolean("deleted")) throw new Exception("Menu tidak tersedia. Muat ulang daftar.");
                    }
                    // Id fields are removed from the stored body, and name is replaced with its
                    // trimmed form.
                    data.remove("id");
                    data.remove("_id");
                    data.put("name", name).put("merchantId", id).put("updatedAt", System.currentTimeMillis());
                    validateOptions(data, "toppingOptions");
                    validateOptions(data, "variantOptions");
                    // The length check runs on the raw value. Then a data URI prefix is cut at the
                    // first comma, so "data:image/jpeg;base64,AAAA" is stored as "AAAA".
                    String image = data.optString("imageBase64", "");
                    if (image.length() > 400_000) throw new Exception("Foto terlalu besar.");
                    if (data.has("imageBase64")) {
                        data.put("imageBase64", image);
                        if (image.startsWith("data:image/")) data.put("imageBase64", image.substring(image.indexOf(',') + 1));
                    }
                    patch("/merchantMenus/" + id + "/" + targetId, token, data);
                } else if (op.equals("productVariations")) {
                    // Replaces the variation list and clears the toppings list and the toppings
                    // text in the same patch.
                    JSONObject existing = get("/merchantMenus/" + id + "/" + targetId, token);
                    if (existing == null || !existing.has("name") || existing.optBoolean("deleted")) throw new Exception("Produk tidak tersedia. Muat ulang daftar.");
                    String title = request.getString("title").trim();
                    boolean required = request.optBoolean("required");
                    JSONArray options = request.getJSONArray("options");
                    if (options.length() > 0 && (title.length() < 2 || title.length() > 60)) throw new Exception("Judul variasi harus 2–60 karakter.");
                    // With no options, required is forced to false, and the title and variants
                    // text are saved as empty.
                    if (options.length() == 0) required = false;
                    JSONObject patch = new JSONObject().put("variationRequired", required);
                    Features285.validateStocks(options);
                    // put returns patch itself, so validateOptions checks the same options array
                    // that gets saved.
                    validateOptions(patch.put("variantOptions", options), "variantOptions");
                    StringBuilder legacy = new StringBuilder();
                    // Builds the legacy text from the trimmed names, for example "Small" and
                    // "Large" become "Small, Large".
                    for (int i = 0; i < options.length(); i++) {
                        if (i > 0) legacy.append(", ");
                        legacy.append(options.getJSONObject(i).getString("name").trim());
                    }
                    patch.put("variationTitle", options.length() == 0 ? "" : title)
                        .put("variants", legacy.toString())
                        .put("toppingOptions", new JSONArray()).put("toppings", "")
                        .put("updatedAt", System.currentTimeMillis());
                    patch("/merchantMenus/" + id + "/" + targetId, token, patch);
                } else if (op.equals("stockStatus")) {
                    // Only an existing, named, non-archived menu can change stock status. active
                    // and soldOut are written as opposites.
                    JSONObject existing = get("/merchantMenus/" + id + "/" + targetId, token);
                    if (existing == null || !existing.has("name") || existing.optBoolean("deleted")) throw new Exception("Menu tidak tersedia. Muat ulang daftar.");
                    boolean enabled = request.getBoolean("enabled");
                    patch("/merchantMenus/" + id + "/" + targetId, token, new JSONObject()
                        .put("active", enabled).put("soldOut", !enabled).put("updatedAt", System.currentTimeMillis()));
                } else if (op.equals("productStatus") || op.equals("productDelete")) {
                    // This branch writes without reading the menu first. productDelete is a soft
                    // delete that also deactivates the menu.
                    JSONObject patch = new JSONObject().put("updatedAt", System.currentTimeMillis());
                    if (op.equals("productDelete")) patch.put("deleted", true).put("active", false);
                    else patch.put("soldOut", request.getBoolean("soldOut"));
                    patch("/merchantMenus/" + id + "/" + targetId, token, patch);
                } else throw new Exception("Aksi tidak dikenal.");
                // Every successful op ends with a full re-read so the page replaces its copy.
                // Unlike load(), a null node is not replaced, and org.json's put drops a key whose
                // value is null.
                JSONObject menus = get("/merchantMenus/" + id, token);
                JSONObject categories = get("/merchantCategories/" + id, token);
                JSONObject saved = new JSONObject().put("menus", menus).put("categories", categories);
                saved.put("_requestId287", requestId);
                emit("catalogSaved", saved.toString());
                } catch (Exception e) {
                    // Mutation errors go to catalogError287 with the request id, built by
                    // Groups287.error, instead of the catalogError that load uses.
                    emit("catalogError287", Groups287.error(e, requestId));
                } finally {
                    // Cleared in finally so a failed op does not block later mutations.
                    synchronized (Catalog253.this) { busy = false; }
                }
            });
        }
    }
}
