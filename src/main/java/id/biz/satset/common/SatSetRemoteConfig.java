/*
 * Fetches JSON from a realtime database over its REST URL and reacts on the given activity. check
 * first tests for a forced update, comparing the server's minBuild with the installed versionCode.
 * If no update is forced, it shows the newest unseen announcement for the role as a custom dialog.
 * Driver and customer also poll every 30 seconds and post system notifications. Network work runs
 * on background threads and UI work is posted to the main looper. Seen state lives in
 * SharedPreferences, in "satset_notices" for dialogs and "satset_<role>_alerts" for notifications,
 * keyed by announcement id.
 */
package id.biz.satset.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** Remote checks used by all roles for forced updates and targeted notices. */
public final class SatSetRemoteConfig {
  private static final String DB = "https://realtime-db.example";
  private SatSetRemoteConfig() {}

  /**
   * An empty token makes get fall back to tokens saved under the role preference files.
   */
  public static void check(Activity activity, String role) { check(activity, role, ""); }
  public static void check(Activity activity, String role, String activeToken) {
    // Polling starts before and independently of the one-shot thread, and only for driver and
    // customer.
    if ("driver".equals(role) || "customer".equals(role)) startAlerts(activity, role, activeToken);
    new Thread(() -> {
      try {
        JSONObject app = get("appVersions/" + role, activity, activeToken);
        if (app != null) {
          PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
          int build = info.versionCode;
          int min = app.optInt("minBuild", 0);
          String apk = app.optString("apkUrl", "");
          // The update dialog needs all three conditions: force set, minBuild above the installed
          // build, and an https APK link. Returning here skips the notice lookup, so a forced
          // update hides announcements for this run. Any exception, such as a failed fetch, falls
          // through to the notice lookup.
          if (app.optBoolean("force", false) && min > build && apk.startsWith("https://")) {
            new Handler(Looper.getMainLooper()).post(() -> force(activity, app, apk));
            return;
          }
        }
      } catch (Exception ignored) { }
      // Admin gets the update check only.
      if ("admin".equals(role)) return;
      try {
        JSONObject notices = get("targetAnnouncements", activity, activeToken);
        if (notices == null) return;
        String noticeId = ""; JSONObject notice = null;
        java.util.Iterator<String> keys = notices.keys();
        while (keys.hasNext()) {
          String id = keys.next(); JSONObject candidate = notices.optJSONObject(id); if (candidate == null) continue;
          // A missing audience counts as "semua", and the comparison here is case-sensitive,
          // unlike the polling loop.
          String audience = candidate.optString("audience", "semua");
          if (!"semua".equals(audience) && !role.equals(audience)) continue;
          if (activity.getSharedPreferences("satset_notices", Activity.MODE_PRIVATE).getBoolean(id, false)) continue;
          // The largest createdAt wins, with a missing one counting as 0; on a tie the first id
          // met in key order is kept.
          if (notice == null || candidate.optLong("createdAt") > notice.optLong("createdAt")) { noticeId = id; notice = candidate; }
        }
        if (notice != null) {
          // Copied into effectively final locals so the posted lambda can capture them.
          JSONObject selected = notice; String selectedId = noticeId;
          new Handler(Looper.getMainLooper()).post(() -> notice(activity, selected, selectedId));
        }
      } catch (Exception ignored) { }
    }, "satset-config").start();
  }

  /**
   * Requests DB/<path>.json with the token as an auth query parameter and 7-second timeouts. Any
   * non-200 status returns null. A body not starting with "{", such as the literal null, also
   * returns null.
   */
  private static JSONObject get(String path, Activity activity, String suppliedToken) throws Exception {
    String token = suppliedToken;
    // Without a supplied token, fall back to the first role that has a saved one
    if (token.isEmpty()) for (String name : new String[]{"driver", "customer", "merchant"}) {
      String saved = activity.getSharedPreferences(name, Activity.MODE_PRIVATE).getString("token", "");
      if (!saved.isEmpty()) { token = saved; break; }
    }
    String url = DB + "/" + path + ".json" + (token.isEmpty() ? "" : "?auth=" + Uri.encode(token));
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setConnectTimeout(7000); c.setReadTimeout(7000);
    if (c.getResponseCode() != 200) { c.disconnect(); return null; }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (InputStream in = c.getInputStream()) {
      byte[] buffer = new byte[4096]; int read;
      while ((read = in.read(buffer)) != -1) {
        // Reading stops once more than 6,000,000 bytes are buffered; a body cut off this way then
        // fails to parse and throws.
        out.write(buffer, 0, read); if (out.size() > 6_000_000) break;
      }
    }
    c.disconnect();
    String body = out.toString("UTF-8");
    return body.startsWith("{") ? new JSONObject(body) : null;
  }

  /**
   * The dialog cannot be cancelled, so it ends only through "Keluar", which finishes the activity.
   */
  private static void force(Activity activity, JSONObject app, String apkUrl) {
    if (activity.isFinishing() || activity.isDestroyed()) return;
    AlertDialog dialog = new AlertDialog.Builder(activity)
      .setTitle("Pembaruan SatSet diperlukan")
      .setMessage(app.optString("message", "Versi aplikasi ini perlu diperbarui sebelum digunakan.") +
        "\nVersi terbaru: " + app.optString("latestVersion", "tersedia"))
      .setCancelable(false)
      .setPositiveButton("Unduh pembaruan", null)
      .setNegativeButton("Keluar", (d, w) -> activity.finish())
      .create();
    // The positive button gets its listener after show, because a listener given to the builder
    // would close the dialog on every tap; here a failed download link only shows a toast and the
    // dialog stays.
    dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
      try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl))); }
      catch (Exception e) { Toast.makeText(activity, "Link pembaruan belum dapat dibuka", Toast.LENGTH_SHORT).show(); }
    }));
    dialog.show();
  }

  private static int dpToPx(Activity activity, int dp) {
    // Adding 0.5 rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5 = 5 px.
    return (int) (dp * activity.getResources().getDisplayMetrics().density + 0.5f);
  }

  private static GradientDrawable shape(Activity activity, int color, int radiusDp) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color); drawable.setCornerRadius(dpToPx(activity, radiusDp)); return drawable;
  }

  private static TextView label(Activity activity, String text, int sp, int color, boolean bold) {
    TextView view = new TextView(activity); view.setText(text); view.setTextSize(sp); view.setTextColor(color);
    if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    return view;
  }

  /**
   * The notice is marked seen on every dismissal, so check will not show that id again.
   */
  private static void notice(Activity activity, JSONObject notice, String noticeId) {
    showNotice(activity, notice, () -> activity.getSharedPreferences("satset_notices", Activity.MODE_PRIVATE)
      .edit().putBoolean(noticeId, true).apply());
  }

  /**
   * Builds the dialog by hand: a red header with the title, then a scrolling body with an optional
   * image, the message and an optional link button, then a close label. onDismiss may be null.
   */
  public static void showNotice(Activity activity, JSONObject notice, Runnable onDismiss) {
    if (activity.isFinishing() || activity.isDestroyed()) return;
    LinearLayout root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL);
    root.setBackground(shape(activity, Color.WHITE, 24));
    LinearLayout header = new LinearLayout(activity); header.setOrientation(LinearLayout.VERTICAL);
    header.setPadding(dpToPx(activity, 24), dpToPx(activity, 22), dpToPx(activity, 24), dpToPx(activity, 22));
    header.setBackground(shape(activity, 0xffd00022, 22));
    TextView eyebrow = label(activity, "SATSET  \u2022  INFORMASI", 11, 0xffffdce2, true); eyebrow.setLetterSpacing(0.12f);
    header.addView(eyebrow);
    TextView title = label(activity, notice.optString("title", "Notifikasi SatSet"), 22, Color.WHITE, true);
    LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    titleParams.topMargin = dpToPx(activity, 8); header.addView(title, titleParams);
    root.addView(header);

    ScrollView scroll = new ScrollView(activity); scroll.setFillViewport(false);
    LinearLayout body = new LinearLayout(activity); body.setOrientation(LinearLayout.VERTICAL);
    body.setPadding(dpToPx(activity, 22), dpToPx(activity, 20), dpToPx(activity, 22), dpToPx(activity, 12));
    String encodedImage = notice.optString("image", "");
    // Only base64 data URLs under 1,500,000 chars are decoded; a decode failure is ignored and the
    // dialog shows without an image.
    if (encodedImage.startsWith("data:image/") && encodedImage.contains(";base64,") && encodedImage.length() < 1_500_000) {
      try {
        byte[] bytes = Base64.decode(encodedImage.substring(encodedImage.indexOf(',') + 1), Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap != null) {
          ImageView image = new ImageView(activity); image.setImageBitmap(bitmap); image.setScaleType(ImageView.ScaleType.FIT_CENTER);
          int maxWidth = activity.getResources().getDisplayMetrics().widthPixels - dpToPx(activity, 92);
          // Height follows the image's aspect ratio at the available width, clamped to 120–250 dp.
          // At density 3, with maxWidth 900 px and a 1000×500 bitmap, it gives 900*500/1000 = 450
          // px, inside 360–750. The long cast avoids int overflow, and max(1, width) avoids
          // dividing by zero.
          int height = Math.min(dpToPx(activity, 250), Math.max(dpToPx(activity, 120), (int) ((long) maxWidth * bitmap.getHeight() / Math.max(1, bitmap.getWidth()))));
          image.setBackground(shape(activity, 0xffffedf0, 14));
          LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
          imageParams.bottomMargin = dpToPx(activity, 20); body.addView(image, imageParams);
        }
      } catch (Exception ignored) { }
    }
    TextView message = label(activity, notice.optString("message", notice.optString("body", "")), 16, 0xff1b2431, false);
    message.setLineSpacing(dpToPx(activity, 5), 1f); body.addView(message);
    // The dialog is created before its content so the link and close listeners can dismiss it.
    String link = notice.optString("linkUrl", ""); AlertDialog dialog = new AlertDialog.Builder(activity).create();
    if (link.startsWith("https://")) {
      String linkTitle = notice.optString("linkTitle", "").trim();
      TextView action = label(activity, linkTitle.isEmpty() ? "Buka tautan  \u2197" : linkTitle + "  \u2197", 15, Color.WHITE, true);
      action.setGravity(Gravity.CENTER); action.setPadding(dpToPx(activity, 16), dpToPx(activity, 14), dpToPx(activity, 16), dpToPx(activity, 14));
      action.setBackground(shape(activity, 0xffd00022, 13));
      LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      actionParams.topMargin = dpToPx(activity, 22); body.addView(action, actionParams);
      action.setOnClickListener(v -> {
        // The dialog closes only if the link opened; a failure leaves it open with a toast.
        try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link))); dialog.dismiss(); }
        catch (Exception e) { Toast.makeText(activity, "Tautan tidak dapat dibuka", Toast.LENGTH_SHORT).show(); }
      });
    }
    // Zero height with weight 1 lets the scroll area take the space left between the header and
    // the close label.
    scroll.addView(body); LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
    root.addView(scroll, scrollParams);
    TextView close = label(activity, "Tutup", 15, 0xffd00022, true); close.setGravity(Gravity.CENTER);
    close.setPadding(0, dpToPx(activity, 16), 0, dpToPx(activity, 18)); root.addView(close);
    close.setOnClickListener(v -> dialog.dismiss()); dialog.setView(root, 0, 0, 0, 0);
    dialog.setOnDismissListener(d -> { if (onDismiss != null) onDismiss.run(); });
    dialog.show();
    // Window sizing is applied after show, giving a transparent backdrop and the screen width
    // minus 32 dp.
    if (dialog.getWindow() != null) {
      dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
      dialog.getWindow().setLayout(activity.getResources().getDisplayMetrics().widthPixels - dpToPx(activity, 32), ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    // Root height is the smaller of screen height minus 110 dp and 620 dp.
    int maxHeight = activity.getResources().getDisplayMetrics().heightPixels - dpToPx(activity, 110);
    root.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.min(maxHeight, dpToPx(activity, 620))));
  }

  private static void startAlerts(Activity activity, String role, String token) {
    // On Android 13 and later, notification permission is requested 1.8 s later, after checking
    // again that the activity is alive and still lacks it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
      new Handler(Looper.getMainLooper()).postDelayed(() -> {
        if (!activity.isFinishing() && !activity.isDestroyed() &&
          activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
          activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 360);
      }, 1800);
    }
    Handler handler = new Handler(Looper.getMainLooper());
    // Polls for new announcements every 30 seconds while the activity is alive
    Runnable poll = new Runnable() {
      @Override public void run() {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // Each tick fetches on a fresh thread and reschedules itself at the end whatever the fetch
        // did; the chain stops at the first tick after the activity finishes.
        new Thread(() -> {
          try {
            JSONObject notices = get("targetAnnouncements", activity, token); if (notices == null) return;
            java.util.Iterator<String> keys = notices.keys(); while (keys.hasNext()) {
              String id = keys.next(); JSONObject item = notices.optJSONObject(id); if (item == null) continue;
              // This match ignores case, and a missing audience matches nothing, so such items are
              // skipped.
              String audience = item.optString("audience", ""); if (!role.equalsIgnoreCase(audience) && !"semua".equalsIgnoreCase(audience)) continue;
              if (activity.getSharedPreferences("satset_" + role + "_alerts", Activity.MODE_PRIVATE).getBoolean(id, false)) continue;
              // Without permission the item is skipped unmarked, so it is retried on a later tick
              // after the grant.
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) continue;
              // The id is marked before posting, so a later tick will not post it again even if
              // alert returns early.
              activity.getSharedPreferences("satset_" + role + "_alerts", Activity.MODE_PRIVATE).edit().putBoolean(id, true).apply();
              activity.runOnUiThread(() -> alert(activity, role, id, item));
            }
          } catch (Exception ignored) { }
        }, "satset-alert-poll").start();
        handler.postDelayed(this, 30000);
      }
    };
    // The first poll runs 3 s after start.
    handler.postDelayed(poll, 3000);
  }

  /**
   * Creating a channel with an existing id is allowed, so it runs on every alert. Tapping reopens
   * the same activity class, reusing it if it is on top. id.hashCode() is both the PendingIntent
   * request code and the notification id, so a repeated id replaces its earlier notification.
   */
  private static void alert(Activity activity, String role, String id, JSONObject item) {
    if (activity.isFinishing() || activity.isDestroyed()) return;
    NotificationManager manager = (NotificationManager) activity.getSystemService(Activity.NOTIFICATION_SERVICE); if (manager == null) return;
    String channelId = "satset_" + role + "_priority";
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(channelId, "Info penting SatSet", NotificationManager.IMPORTANCE_HIGH);
      channel.enableVibration(true); channel.setShowBadge(true); manager.createNotificationChannel(channel);
    }
    Intent open = new Intent(activity, activity.getClass());
    open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent pending = PendingIntent.getActivity(activity, id.hashCode(), open,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    String body = item.optString("message", item.optString("body", ""));
    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(activity, channelId) : new Notification.Builder(activity);
    builder.setSmallIcon(activity.getApplicationInfo().icon).setContentTitle(item.optString("title", "Notifikasi SatSet"))
      .setContentText(body).setStyle(new Notification.BigTextStyle().bigText(body)).setContentIntent(pending)
      .setAutoCancel(true).setPriority(Notification.PRIORITY_HIGH).setCategory(Notification.CATEGORY_MESSAGE)
      .setColor(0xffd00022).setDefaults(Notification.DEFAULT_ALL);
    manager.notify(id.hashCode(), builder.build());
  }
}
