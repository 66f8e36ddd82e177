/*
 * Keeps a per-screen record of which inbox notifications the signed-in merchant has dismissed on
 * this device, and applies it to the lists shown. bind creates a State for an Activity, and load
 * reads the dismissal map from SharedPreferences. payload and render then filter items through
 * that map, while action and the painted buttons route deletions through confirm and remove.
 * remove writes the merged map on a single background thread and posts the result back to the main
 * thread, where the in-memory map is updated and refresh republishes the host and repaints. Each
 * stage checks alive, so work started for a replaced State, a destroyed Activity or a different
 * merchant id is dropped.
 */
package id.biz.satset.merchant;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public final class InboxTools {
    private static final String ROLE = "merchant";
    private static final String ROOT = "merchants";
    /**
     * Handler on the main looper; remove uses it to bring the result of a background write back to
     * the UI thread.
     */
    static final android.os.Handler MAIN = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * One worker thread, so preference writes queued by remove run one at a time in submission
     * order.
     */
    private static final java.util.concurrent.ExecutorService IO = java.util.concurrent.Executors.newSingleThreadExecutor();
    /**
     * Keyed weakly by Activity, so an entry goes away once its screen is collected. Synchronized
     * because the background task in remove reads it through alive.
     */
    private static final java.util.Map<Activity, State> STATES =
            Collections.synchronizedMap(new java.util.WeakHashMap<Activity, State>());

    // Reads a private field of the host object by name.
    private static Object field(Object target, String name) throws Exception {
        java.lang.reflect.Field value = target.getClass().getDeclaredField(name);
        value.setAccessible(true);
        return value.get(target);
    }

    private static String current(Activity activity) {
        try {
            if ("driver".equals(ROLE)) {
                return activity.getSharedPreferences("driver", Activity.MODE_PRIVATE).getString("uid", "");
            }
            // ROLE is the constant "merchant", so this reads the host's merchantId field. A null
            // field or any reflection failure yields "".
            return java.util.Objects.toString(field(activity, ROLE.equals("merchant") ? "merchantId" : "appUid"), "");
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * A State counts as live only while its Activity is not destroyed, it is still the one
     * registered for that Activity (a later bind replaces it), and its uid still equals the host's
     * current merchant id. Switching accounts or rebinding therefore turns pending work into a
     * no-op.
     */
    static boolean alive(Activity activity, State state) {
        return !activity.isDestroyed() && STATES.get(activity) == state && state.uid.equals(current(activity));
    }

    public static void bindDriver(Object host) {
        try {
            // The host must expose a field named activity, and that Activity a field fb carrying
            // token; any missing field lands in the catch and only logs.
            Activity activity = (Activity) field(host, "activity");
            bind(activity, current(activity), String.valueOf(field(field(activity, "fb"), "token")));
            // The host is kept weakly so refresh can call its publish method without keeping it
            // alive.
            STATES.get(activity).host = new WeakReference<Object>(host);
        } catch (Exception e) {
            android.util.Log.w("SatSetInbox", "Inbox unavailable", e);
        }
    }

    public static void bindMerchant(Activity activity, String token) {
        // No host is attached here, so refresh can only repaint the body handed over by render.
        bind(activity, current(activity), token);
    }

    public static void bind(Activity activity, String uid, String token) {
        // A fresh State is built on every bind and replaces the old one in STATES, which makes
        // alive false for anything still holding the previous State.
        State state = new State();
        state.uid = uid == null ? "" : uid;
        state.token = token == null ? "" : token;
        STATES.put(activity, state);
        load(activity, state);
    }

    private static boolean valid(String value) {
        // Accepts 1 to 160 characters drawn only from letters, digits, underscore and hyphen; an
        // empty uid therefore fails and load reports an error.
        return value != null && value.matches("[A-Za-z0-9_-]{1,160}");
    }

    static String storage(State state) {
        // Produces "merchant_" followed by 64 hex characters, so each merchant id gets its own
        // preference entry without storing the raw id as the key.
        return ROLE + "_" + key(state.uid);
    }

    private static void load(Activity activity, State state) {
        // Cleared first so the delete buttons stay disabled until the stored map has been parsed.
        state.ready = false;
        try {
            // Thrown on purpose so a bad uid or a stale State ends in the same error message as an
            // unreadable entry.
            if (!valid(state.uid) || !alive(activity, state)) throw new IllegalStateException();
            state.deleted = new JSONObject(activity
                    .getSharedPreferences("satset_notification_dismissals", Activity.MODE_PRIVATE)
                    .getString(storage(state), "{}"));
            state.ready = true;
            state.error = "";
        } catch (Exception ignored) {
            state.error = "Status penghapusan belum dapat dimuat. Buka kembali akun Anda.";
        }
        // Runs on success and failure alike, so the host and any painted list show the new ready
        // or error status.
        refresh(activity, state);
    }

    static String key(String value) {
        try {
            byte[] digest = java.security.MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8"));
            StringBuilder result = new StringBuilder();
            // Each byte is masked to 0..255 before formatting, so a byte of -1 prints as "ff"
            // rather than a sign-extended value; 32 bytes give 64 lowercase hex characters.
            for (byte item : digest) result.append(String.format(java.util.Locale.ROOT, "%02x", item & 0xff));
            return result.toString();
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String id(JSONObject item) {
        // Prefers "id" and falls back to "_id"; surrounding whitespace is trimmed so both forms
        // hash to the same key.
        String value = item.optString("id", item.optString("_id", "")).trim();
        // The literal text "null" is treated as a missing id.
        return "null".equals(value) ? "" : value;
    }

    private static boolean deleted(State state, JSONObject item) {
        JSONObject value = state.deleted.optJSONObject(key(id(item)));
        // The entry is found by the hash of the id, but it only counts when its stored id matches
        // the item's id exactly.
        return value != null && id(item).equals(value.optString("id"));
    }

    public static JSONObject payload(Object host, JSONObject data) {
        try {
            Activity activity = (Activity) field(host, "activity");
            State state = STATES.get(activity);
            JSONArray source = data.optJSONArray("items");
            JSONArray visible = new JSONArray();
            // Without a live State or an items array, deletion is reported as not ready and the
            // data goes back otherwise untouched.
            if (state == null || !alive(activity, state) || source == null) {
                data.put("deletionReady", false);
                return data;
            }
            for (int i = 0; i < source.length(); i++) {
                JSONObject item = source.optJSONObject(i);
                if (item != null && !deleted(state, item)) visible.put(item);
            }
            // The caller's object is changed in place. deletionReady is true only after a
            // successful load and while no write is in progress.
            return data.put("items", visible)
                    .put("deletionReady", state.ready && !state.busy)
                    .put("deletionError", state.error);
        } catch (Exception ignored) {
            return data;
        }
    }

    public static boolean action(Object host, String action, String id) {
        // Unknown actions return false so the caller can handle them itself; true means the action
        // was taken here, even when nothing happened.
        if (!"delete".equals(action) && !"deleteAll".equals(action) && !"retryDelete".equals(action)
                && !"detail".equals(action)) return false;
        try {
            Activity activity = (Activity) field(host, "activity");
            State state = STATES.get(activity);
            if (state == null || !alive(activity, state)) return true;
            if ("retryDelete".equals(action)) {
                load(activity, state);
                return true;
            }
            // Read from the host's own items array, so the choice matches what the host holds
            // rather than what was last rendered.
            JSONArray source = (JSONArray) field(host, "items");
            ArrayList<JSONObject> choices = new ArrayList<>();
            for (int i = 0; i < source.length(); i++) {
                JSONObject item = source.optJSONObject(i);
                // deleteAll picks every item not yet dismissed; delete and detail pick only items
                // whose id equals the requested one.
                if (item != null && !deleted(state, item) && ("deleteAll".equals(action) || id(item).equals(id))) {
                    choices.add(item);
                }
            }
            // "detail" opens the item with the requested id instead of deleting it.
            if ("detail".equals(action)) for (JSONObject item : choices) detail(activity, item);
            else confirm(activity, state, choices);
            return true;
        } catch (Exception ignored) {
            return true;
        }
    }

    private static void confirm(final Activity activity, final State state, final ArrayList<JSONObject> choices) {
        // The checks run in order: a stale or busy State gives silent returns, an unloaded map
        // gives a hint toast, and an empty choice does nothing.
        if (!alive(activity, state) || state.busy) return;
        if (!state.ready) {
            Toast.makeText(activity, "Penghapusan belum siap. Muat ulang status penghapusan.", Toast.LENGTH_LONG).show();
            return;
        }
        if (choices.isEmpty()) return;
        new android.app.AlertDialog.Builder(activity)
                .setTitle(choices.size() == 1 ? "Hapus notifikasi?" : "Hapus semua notifikasi?")
                .setMessage("Notifikasi dihapus dari kotak masuk akun Anda di perangkat ini. Pengumuman untuk akun lain tetap tersedia.")
                .setNegativeButton("Batal", null)
                .setPositiveButton("Hapus", new android.content.DialogInterface.OnClickListener() {
                    @Override public void onClick(android.content.DialogInterface dialog, int which) {
                        // remove repeats the guards because the State can change while the dialog
                        // is open.
                        remove(activity, state, choices);
                    }
                })
                .show();
    }

    private static void remove(final Activity activity, final State state, final ArrayList<JSONObject> choices) {
        // busy blocks a second write for the same State until the first one reports back.
        if (!alive(activity, state) || state.busy || !state.ready) return;
        final JSONObject updates = new JSONObject();
        try {
            for (JSONObject item : choices) {
                String id = id(item);
                if (!id.isEmpty()) {
                    // Entries are keyed by the same hash deleted looks up, and they keep the raw
                    // id for the exact-match check. Items without an id are skipped.
                    updates.put(key(id), new JSONObject()
                            .put("id", id)
                            .put("deletedAt", System.currentTimeMillis()));
                }
            }
        } catch (Exception ignored) {
            return;
        }
        if (updates.length() == 0) return;
        // Set before the task is queued, and refresh right away, so the buttons disable at once.
        state.busy = true;
        refresh(activity, state);
        IO.execute(new Runnable() {
            @Override public void run() {
                boolean saved;
                try {
                    if (!alive(activity, state)) throw new IllegalStateException();
                    // The map is copied through its text form, so the background thread never
                    // changes the object the UI thread reads.
                    JSONObject next = new JSONObject(state.deleted.toString());
                    java.util.Iterator<String> keys = updates.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        next.put(key, updates.get(key));
                    }
                    // commit writes synchronously and returns whether it succeeded, which decides
                    // the toast and whether memory is updated.
                    saved = activity.getSharedPreferences("satset_notification_dismissals", Activity.MODE_PRIVATE)
                            .edit()
                            .putString(storage(state), next.toString())
                            .commit();
                } catch (Exception ignored) {
                    saved = false;
                }
                final boolean finalSaved = saved;
                MAIN.post(new Runnable() {
                    @Override public void run() {
                        // A State that went stale meanwhile is left as is; it is no longer
                        // registered, so nothing shows it.
                        if (!alive(activity, state)) return;
                        state.busy = false;
                        // The in-memory map gains entries only after the write succeeded, so the
                        // screen never hides an item that is not stored as dismissed.
                        if (finalSaved) {
                            java.util.Iterator<String> keys = updates.keys();
                            try {
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    state.deleted.put(key, updates.get(key));
                                }
                            } catch (Exception ignored) {
                            }
                        }
                        Toast.makeText(activity, finalSaved
                                        ? "Notifikasi berhasil dihapus."
                                        : "Notifikasi belum dihapus. Buka kembali menu dan coba lagi.",
                                Toast.LENGTH_LONG).show();
                        refresh(activity, state);
                    }
                });
            }
        });
    }

    static void refresh(Activity activity, State state) {
        // Both references are weak and may be empty: no host is ever attached by bindMerchant, and
        // no body until render is called.
        Object host = state.host.get();
        if (host != null) {
            try {
                // Looks up a no-argument publish declared on the host's own class; if it is
                // absent, the call is skipped silently.
                java.lang.reflect.Method method = host.getClass().getDeclaredMethod("publish");
                method.setAccessible(true);
                method.invoke(host);
            } catch (Exception ignored) {
            }
        }
        LinearLayout body = state.body.get();
        // Only repaints once render has supplied both a view and a list of items.
        if (body != null && state.items != null) paint(activity, state, body);
    }

    public static void render(Activity activity, LinearLayout body, ArrayList<JSONObject> items, String error) {
        // Passes an empty openId, so no message is opened automatically.
        render(activity, body, items, error, "");
    }

    public static void render(Activity activity, LinearLayout body, ArrayList<JSONObject> items, String error, String openId) {
        State state = STATES.get(activity);
        if (state == null || !alive(activity, state)) return;
        state.body = new WeakReference<LinearLayout>(body);
        // Keeps its own copy of the list, so later changes to the caller's list do not affect
        // repaints.
        state.items = new ArrayList<JSONObject>(items);
        state.listError = error;
        paint(activity, state, body);
        if (openId != null && !openId.isEmpty()) {
            // Matches only on "_id", and skips items already dismissed, before opening the
            // message.
            for (JSONObject item : items) if (openId.equals(item.optString("_id")) && !deleted(state, item)) detail(activity, item);
        }
    }

    private static TextView text(Activity activity, String value, int sp, int color) {
        TextView result = new TextView(activity);
        result.setText(value);
        result.setTextSize(sp);
        result.setTextColor(color);
        return result;
    }

    private static int dp(Activity activity, int value) {
        // Converts dp to pixels with rounding; for example, 14 dp at density 2.75 is 38.5 and
        // rounds to 39 px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private static void paint(final Activity activity, final State state, final LinearLayout body) {
        // When Notifications256.paint returns true it has handled the body, and the layout below
        // is skipped.
        if (Notifications256.paint(activity, state, body)) return;
        body.removeAllViews();
        if (!state.listError.isEmpty()) body.addView(text(activity, state.listError, 13, 0xff687582));
        // While the map is unloaded, a loading line shows; after a failed load, the error and a
        // retry button that calls load show instead.
        if (!state.ready) {
            body.addView(text(activity, state.error.isEmpty() ? "Memuat status penghapusan…" : state.error, 13, 0xff687582));
            if (!state.error.isEmpty()) {
                Button retry = new Button(activity);
                retry.setText("Muat status hapus");
                retry.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) { load(activity, state); }
                });
                body.addView(retry);
            }
        }
        final ArrayList<JSONObject> visible = new ArrayList<JSONObject>();
        for (JSONObject item : state.items) if (!deleted(state, item)) visible.add(item);
        // With nothing visible, only the placeholder is shown, and no "delete all" button is
        // offered.
        if (visible.isEmpty()) {
            body.addView(text(activity, "Belum ada notifikasi.", 15, 0xff687582));
            return;
        }
        Button all = new Button(activity);
        all.setText("Hapus semua");
        all.setTextColor(0xffdf0022);
        all.setEnabled(state.ready && !state.busy);
        all.setOnClickListener(new View.OnClickListener() {
            // Captures the list as painted, so "delete all" removes exactly the items on screen at
            // that moment.
            @Override public void onClick(View view) { confirm(activity, state, visible); }
        });
        body.addView(all);
        for (final JSONObject item : visible) {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(dp(activity, 14), dp(activity, 14), dp(activity, 14), dp(activity, 14));
            android.graphics.drawable.GradientDrawable card = new android.graphics.drawable.GradientDrawable();
            card.setColor(0xffffffff);
            card.setCornerRadius(dp(activity, 16));
            row.setBackground(card);
            LinearLayout top = new LinearLayout(activity);
            top.setGravity(Gravity.CENTER_VERTICAL);
            TextView title = text(activity, item.optString("title", "Informasi SatSet"), 15, 0xff17212b);
            title.setTypeface(null, android.graphics.Typeface.BOLD);
            top.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            Button delete = new Button(activity);
            delete.setText("Hapus");
            delete.setTextColor(0xffdf0022);
            delete.setTextSize(12);
            // Disabled under the same rule as deletionReady in payload.
            delete.setEnabled(state.ready && !state.busy);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    ArrayList<JSONObject> single = new ArrayList<JSONObject>();
                    single.add(item);
                    confirm(activity, state, single);
                }
            });
            top.addView(delete);
            row.addView(top);
            // Uses "message", then "body", then an empty preview, cut to three lines with an
            // ellipsis.
            TextView preview = text(activity, item.optString("message", item.optString("body", "")), 13, 0xff687582);
            preview.setMaxLines(3);
            preview.setEllipsize(android.text.TextUtils.TruncateAt.END);
            preview.setLineSpacing(dp(activity, 2), 1.1f);
            row.addView(preview);
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) { detail(activity, item); }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = dp(activity, 10);
            body.addView(row, params);
        }
    }

    // Opens the message through the app's notification screen, looked up by name.
    private static void detail(Activity activity, JSONObject item) {
        try {
            // ROLE is "merchant", so this always resolves the merchant notification class.
            Class<?> source = Class.forName("id.biz.satset.merchant."
                    + (ROLE.equals("merchant")
                    ? "MerchantAdminNotifications" : "CustomerAdminNotifications"));
            java.lang.reflect.Method open = source.getDeclaredMethod("detail", Activity.class, JSONObject.class);
            open.setAccessible(true);
            // Invoked with a null receiver, so the target detail method must be static and accept
            // exactly an Activity and a JSONObject.
            open.invoke(null, activity, item);
        } catch (Exception ignored) {
            // Any lookup or invocation failure, including an exception thrown inside the target,
            // ends in this short toast.
            Toast.makeText(activity, "Pesan belum dapat dibuka.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Per-Activity state, reachable only through STATES and created only by bind.
     */
    static final class State {
        String uid = "";
        String token = "";
        /**
         * Maps each id hash to a record holding the raw id and deletedAt in milliseconds, as
         * written by remove.
         */
        JSONObject deleted = new JSONObject();
        /**
         * Becomes true only through a successful load.
         */
        boolean ready;
        boolean busy;
        String error = "";
        /**
         * Both weak references start out empty, so get returns null until bindDriver or render
         * fills them.
         */
        WeakReference<Object> host = new WeakReference<Object>(null);
        WeakReference<LinearLayout> body = new WeakReference<LinearLayout>(null);
        /**
         * Stays null until render runs; refresh checks it before painting.
         */
        ArrayList<JSONObject> items;
        String listError = "";

        private State() {}
    }
}
