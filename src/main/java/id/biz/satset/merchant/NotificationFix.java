/*
 * Posts new-order notifications tagged by account uid, merchant id and order id, and handles taps
 * on them in MainActivity. A tap intent carries a custom URI and extras. consume() acts on it only
 * after homeReady() has marked the activity ready for its current uid and shop; received() feeds
 * later intents through the same check. The ready map holds activities weakly, so destroyed ones
 * drop out without cleanup. trackingEligible() is a separate status check over order JSON.
 */
package id.biz.satset.merchant;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

public final class NotificationFix {
    /**
     * These are the extra keys shared by orderIntent, which writes them, and consume, which reads
     * them.
     */
    static final String OWNER="satset.order.owner",SHOP="satset.order.shop",EXTRA="satset.open.orders";
    // Activities whose home screen reported ready, with the account identity they were ready for.
    static final Map<Activity,String>ready=Collections.synchronizedMap(new WeakHashMap<Activity,String>());
    static Object field(Object o,String n)throws Exception{Field f=o.getClass().getDeclaredField(n);f.setAccessible(true);return f.get(o);}
    /**
     * Returns "" when the field is missing or not a String. A field that holds null is returned as
     * null.
     */
    static String shop(Object a){try{return(String)field(a,"merchantId");}catch(Exception e){return"";}}
    static String uid(Context c){return c.getSharedPreferences("merchantAccount",Context.MODE_PRIVATE).getString("uid","");}
    /** Length-prefixed identity prevents concatenation collisions. */
    public static String notificationTag(String uid,String shop,String orderId){return "satset-order:"+uid.length()+":"+uid+":"+shop.length()+":"+shop+":"+orderId;}
    /**
     * 0 means no active account, and consume ignores the tap. 1 means a match and -1 a mismatch,
     * so active ("u1","s1") against target ("u1","s2") gives -1.
     */
    public static int routeState(String activeUid,String activeShop,String targetUid,String targetShop){if(activeUid.isEmpty()||activeShop.isEmpty())return 0;return activeUid.equals(targetUid)&&activeShop.equals(targetShop)?1:-1;}
    /**
     * Each URI segment is encoded, and CLEAR_TOP with SINGLE_TOP lets an existing MainActivity
     * take the tap. post falls back from "_id" to "id" and throws when the order id, shop or uid
     * is empty. It returns false when notifications are off or the channel's importance is none,
     * and throws if the icon is missing. The text shows the last 9 characters, so "abcdefghijk"
     * shows "#cdefghijk". Reposting an order replaces its notification, since the tag and id are
     * the same.
     */
    public static Intent orderIntent(Context c,String activeShop,String activeUid,String orderId){Uri route=Uri.parse("satset-merchant://orders/"+Uri.encode(activeUid)+"/"+Uri.encode(activeShop)+"/"+Uri.encode(orderId));return new Intent().setClassName(c,"id.biz.satset.merchant.MainActivity").setData(route).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra(EXTRA,true).putExtra(OWNER,activeUid).putExtra(SHOP,activeShop).putExtra("satset.order.id",orderId);}    public static boolean post(Context c,JSONObject j)throws Exception{String sh=shop(c),ownerUid=uid(c),id=j.optString("_id",j.optString("id"));if(id.isEmpty()||sh.isEmpty()||ownerUid.isEmpty())throw new IllegalStateException("Identitas notifikasi pesanan belum tersedia.");NotificationManager nm=(NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);if(!nm.areNotificationsEnabled())return false;if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){NotificationChannel ch=nm.getNotificationChannel("merchant_orders");if(ch!=null&&ch.getImportance()==NotificationManager.IMPORTANCE_NONE)return false;}PendingIntent open=PendingIntent.getActivity(c,0,orderIntent(c,sh,ownerUid,id),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);Notification.Builder b=Build.VERSION.SDK_INT>=Build.VERSION_CODES.O?new Notification.Builder(c,"merchant_orders"):new Notification.Builder(c);int icon=c.getResources().getIdentifier("ic_app","drawable",c.getPackageName());if(icon==0)throw new IllegalStateException("Ikon notifikasi tidak tersedia.");b.setSmallIcon(icon).setContentTitle("Pesanan baru SatSet").setContentText("#"+id.substring(Math.max(0,id.length()-9))+" · "+j.optString("customer","Menunggu konfirmasi toko")).setAutoCancel(true).setContentIntent(open).setCategory(Notification.CATEGORY_MESSAGE).setOnlyAlertOnce(true).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).setVibrate(new long[]{0,700,250,700});nm.notify(notificationTag(ownerUid,sh,id),0,b.build());return true;}
    public static void postId(Context c,String id)throws Exception{post(c,new JSONObject().put("_id",id));}
    /**
     * The stored value is a fingerprint of the account that was current at that moment. If the uid
     * or shop changes later, consume sees a mismatch and does nothing until homeReady runs again.
     */
    public static void homeReady(Activity home){ready.put(home,notificationTag(uid(home),shop(home),"ready"));consume(home);}
    public static void consume(Activity a){
        // The extra is removed only after the readiness, identity and auth-uid checks pass, so a
        // tap that arrives too early is kept and tried again on the next call. A tap from another
        // account gets a toast but does not open the order screen. If FollowupFix cannot be
        // invoked, a toast tells the user where to look.
        if(!notificationTag(uid(a),shop(a),"ready").equals(ready.get(a)))return;Intent i=a.getIntent();if(i==null||!i.getBooleanExtra(EXTRA,false))return;String activeUid=uid(a);int route=routeState(activeUid,shop(a),i.getStringExtra(OWNER)==null?"":i.getStringExtra(OWNER),i.getStringExtra(SHOP)==null?"":i.getStringExtra(SHOP));if(route==0)return;try{Object auth=field(a,"auth");if(auth==null||!activeUid.equals(field(auth,"uid")))return;}catch(Exception ignored){return;}i.removeExtra(EXTRA);if(route<0){Toast.makeText(a,"Notifikasi berasal dari akun toko lain.",Toast.LENGTH_LONG).show();return;}try{Class.forName("id.biz.satset.merchant.FollowupFix").getMethod("openOrders",Activity.class).invoke(null,a);}catch(Exception e){Toast.makeText(a,"Buka menu Pesanan untuk melihat pesanan terbaru.",Toast.LENGTH_LONG).show();}
    }
    /**
     * received() stores the intent first because consume reads it through getIntent(). terminal()
     * matches trimmed, upper-cased statuses, and null is treated as not terminal.
     */
    public static void received(Activity a,Intent i){a.setIntent(i);consume(a);}    static boolean terminal(String s){String v=s==null?"":s.trim().toUpperCase(Locale.ROOT);return "COMPLETED".equals(v)||"DELIVERED".equals(v)||"SELESAI".equals(v)||"CANCELLED".equals(v)||"CANCELED".equals(v)||"DIBATALKAN".equals(v);}
    /** Eligible only while a driver is assigned and neither status is terminal. */
    public static boolean trackingEligible(JSONObject order){return order!=null&&!order.optString("driverUid").trim().isEmpty()&&!terminal(order.optString("status"))&&!terminal(order.optString("merchantStatus"));}
}
