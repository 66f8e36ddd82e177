/*
 * Polls a remote JSON store for targeted announcements and posts each unseen one meant for
 * merchants or everyone as a high-priority system notification. Shown ids are remembered in shared
 * preferences, so an id that gets past the checks is announced at most once per install. start
 * runs a main-thread loop: the first check comes after 3.5 s and the rest every 30 s. Each check
 * does its network work on a background thread and hands matches back to the UI thread for alert.
 * loadInbox merges two feeds through append, keeps one row per key, sorts them newest first and
 * passes them to the inbox renderer.
 */
package id.biz.satset.merchant;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.biz.satset.common.SatSetRemoteConfig;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public final class MerchantAdminNotifications {
    private static final String DB = "https://orders-store.example";
    private MerchantAdminNotifications(){}

    public static void start(Activity a, String auth){
        Handler h=new Handler(Looper.getMainLooper());
        h.postDelayed(new Runnable(){public void run(){
            // Returning here also skips the re-post below, so the polling loop ends for good once
            // the activity is finishing or destroyed.
            if(a.isFinishing()||a.isDestroyed()) return;
            new Thread(()->{try{
                JSONObject ann=get("targetAnnouncements", auth);
                Iterator<String> ks=ann.keys();
                while(ks.hasNext()){
                    String id=ks.next();
                    JSONObject o=ann.optJSONObject(id); if(o==null) continue;
                    String audience=o.optString("audience","");
                    // Matching ignores case; a missing audience becomes "" and is skipped here,
                    // whereas append treats it as "semua".
                    boolean target="merchant".equalsIgnoreCase(audience)||"semua".equalsIgnoreCase(audience);
                    boolean seen=a.getSharedPreferences("merchant_admin_alerts",Context.MODE_PRIVATE).getBoolean(id,false);
                    // A denied permission skips the id without marking it seen, so a later poll
                    // can still notify once permission is granted.
                    if(!target||seen||(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU && a.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED)) continue;
                    // The id is marked seen before the UI-thread post, so an alert that fails to
                    // show is not retried.
                    a.getSharedPreferences("merchant_admin_alerts",Context.MODE_PRIVATE).edit().putBoolean(id,true).apply();
                    a.runOnUiThread(()->alert(a,id,o));
                }
            }catch(Exception ignored){}},"merchant-alert-check").start();
            // Re-posted whatever the fetch outcome, because fetch errors are swallowed inside the
            // thread; a failed poll just waits for the next 30 s tick.
            h.postDelayed(this,30000);
        }},3500);
    }
    @SuppressLint("MissingPermission")
    private static void alert(Activity a,String id,JSONObject o){
        // Checked again because permission can change between the background check and this
        // UI-thread call.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU && a.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED) return;
        NotificationManager nm=(NotificationManager)a.getSystemService(Context.NOTIFICATION_SERVICE);
        if(nm==null) return;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            NotificationChannel ch=new NotificationChannel("satset_merchant_admin_high","Pengumuman penting SatSet",NotificationManager.IMPORTANCE_HIGH);
            ch.enableVibration(true); nm.createNotificationChannel(ch);
        }
        Intent i=new Intent(a,a.getClass());
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Using the id's hash as the request code gives each announcement its own pending intent
        // that reopens the same activity class.
        PendingIntent pi=PendingIntent.getActivity(a,id.hashCode(),i,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b=Build.VERSION.SDK_INT>=Build.VERSION_CODES.O?new Notification.Builder(a,"satset_merchant_admin_high"):new Notification.Builder(a);
        b.setSmallIcon(a.getApplicationInfo().icon)
         .setContentTitle(o.optString("title","Notifikasi SatSet"))
         .setContentText(o.optString("message",o.optString("body","")))
         .setStyle(new Notification.BigTextStyle().bigText(o.optString("message",o.optString("body",""))))
         .setContentIntent(pi).setAutoCancel(true).setPriority(Notification.PRIORITY_HIGH)
         .setCategory(Notification.CATEGORY_MESSAGE).setColor(0xFFD00022).setDefaults(Notification.DEFAULT_ALL);
        // The same hash serves as the notification id, so posting an equal id replaces the earlier
        // notification.
        nm.notify(id.hashCode(),b.build());
    }

    public static void open(Activity owner, String auth){ Notifications256.open(owner, auth); }
    /**
     * Rounds to the nearest pixel, e.g. 18 dp at density 2.75 gives 49.5 + 0.5, truncated to 50.
     */
    private static int dp(Activity a,int v){return (int)(v*a.getResources().getDisplayMetrics().density+.5f);}
    private static GradientDrawable bg(Activity a,int c){GradientDrawable g=new GradientDrawable();g.setColor(c);g.setCornerRadius(dp(a,18));return g;}
    private static TextView text(Activity a,String s,int sp,int color){TextView t=new TextView(a);t.setText(s);t.setTextSize(sp);t.setTextColor(color);return t;}
    private static void dismiss(Dialog d,View v){d.dismiss();}
    /**
     * err keeps only the first failure, and a failure in one feed does not stop the other from
     * loading.
     */
    private static void loadInbox(String auth,Activity a,Dialog d,LinearLayout box){ArrayList<JSONObject>rows=new ArrayList<>();String err="";
    try{append(rows,get("announcements",auth),true);}catch(Exception e){err=e.getMessage();}
    try{append(rows,get("targetAnnouncements",auth),true);}catch(Exception e){if(err.isEmpty())err=e.getMessage();}
    // Sorts descending by createdAt, falling back to time and then 0, so an entry at 200 comes
    // before one at 100.
    rows.sort((x,y)->Long.compare(y.optLong("createdAt",y.optLong("time")),x.optLong("createdAt",x.optLong("time"))));
    String ferr=err;a.runOnUiThread(()->{if(d.isShowing())InboxTools.render(a,box,rows,ferr);});}
    /**
     * Deduplicates by key with a linear scan, so the first feed's entry wins on a clash; each kept
     * object is mutated to carry its key in "_id".
     */
    private static void append(ArrayList<JSONObject>rows,JSONObject o,boolean targeted)throws Exception{if(o==null)return;Iterator<String>ks=o.keys();while(ks.hasNext()){String k=ks.next();JSONObject it=o.optJSONObject(k);if(it==null)continue;if(targeted){String s=it.optString("audience","semua");if(!"merchant".equalsIgnoreCase(s)&&!"semua".equalsIgnoreCase(s))continue;}boolean exists=false;for(JSONObject r:rows)if(k.equals(r.optString("_id"))){exists=true;break;}if(!exists){it.put("_id",k);rows.add(it);}}}
    /**
     * A non-200 reply throws with its status code; reading stops once more than 6,000,000 bytes
     * arrive, and a body not starting with "{", such as "null", becomes an empty object.
     */
    private static JSONObject get(String path,String auth)throws Exception{String u=DB+"/"+path+".json"+(auth!=null&&!auth.isEmpty()?"?auth="+Uri.encode(auth):"");HttpURLConnection c=(HttpURLConnection)new URL(u).openConnection();c.setConnectTimeout(9000);c.setReadTimeout(9000);try{if(c.getResponseCode()!=200)throw new Exception("Server "+c.getResponseCode());java.io.ByteArrayOutputStream bo=new java.io.ByteArrayOutputStream();try(java.io.InputStream in=c.getInputStream()){byte[]b=new byte[4096];int r;while((r=in.read(b))!=-1){bo.write(b,0,r);if(bo.size()>6_000_000)break;}}String s=bo.toString("UTF-8");return s.startsWith("{")?new JSONObject(s):new JSONObject();}finally{c.disconnect();}}
    private static void detail(Activity a,JSONObject o){SatSetRemoteConfig.showNotice(a,o,null);}
    private static void openDetail(Activity a,JSONObject o,View back){detail(a,o);}
}
