/*
 * Checks a merchant profile form, sends it to the server as a PATCH on a background thread, then
 * copies it into the activity's preferences and tells the WebView page how it went. The merchant
 * id, token and REST helpers are all reached by reflection. Every message to the page goes through
 * script(), which runs JavaScript only while the given activity is still StoryboardUI's recorded
 * owner and is alive. orders() sums an order list into counts and revenue, stores the script it
 * builds in StoryboardUI.currentOrder, then runs it.
 */
package id.biz.satset.merchant;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public final class MerchantUpdate {
 /**
  * Looks only at the object's own class, because getDeclaredField does not search superclasses, so
  * an inherited field throws NoSuchFieldException.
  */
 static Object field(Object o,String n)throws Exception{Field f=o.getClass().getDeclaredField(n);f.setAccessible(true);return f.get(o);}
    private static Object staticField(String n)throws Exception{Field f=Class.forName("id.biz.satset.merchant.StoryboardUI").getDeclaredField(n);f.setAccessible(true);return f.get(null);} 
    /**
     * If another activity has taken over StoryboardUI or this one is finishing, the script is
     * dropped. Every reflection error is swallowed, so a result that cannot be delivered is lost
     * without any sign.
     */
    static void script(Activity a, String body){try{if(staticField("owner")!=a)return;WebView w=(WebView)staticField("web");if(w==null||a.isFinishing()||a.isDestroyed())return;w.evaluateJavascript(body,null);}catch(Exception ignored){}}

    public static void save(final Activity a,final String name,final String address,final String prepText,final String hours,final String type){
        // Input is trimmed before parsing, so " 15 " gives 15, while "" or "abc" reports the
        // failure and stops.
        int prep;try{prep=Integer.parseInt(prepText.trim());}catch(Exception e){failed(a,"Estimasi persiapan harus 1–180 menit.");return;}
        // Limits are inclusive: a name of at least 2 characters and an address of at least 5 after
        // trimming, and a prep time from 1 to 180.
        if(name.trim().length()<2||address.trim().length()<5||prep<1||prep>180){failed(a,"Periksa nama, alamat, dan estimasi persiapan toko.");return;}
        // The id is captured before the thread starts so the UI callback can tell whether the
        // account changed while the request was running.
        final String merchantId;try{merchantId=(String)field(a,"merchantId");}catch(Exception e){failed(a,"Sesi toko belum siap. Masuk kembali.");return;}
        if(merchantId==null||merchantId.isEmpty()){failed(a,"Masuk ke akun toko terlebih dahulu.");return;}
        new Thread(new Runnable(){public void run(){try{
            Class<?> rest=Class.forName("id.biz.satset.merchant.FirebaseRest");
            Method auth=rest.getDeclaredMethod("auth",Context.class);auth.setAccessible(true);
            String token=(String)field(auth.invoke(null,a),"token");
            if(token==null||token.isEmpty())throw new IllegalStateException("Sesi berakhir");
            JSONObject data=new JSONObject().put("name",name.trim()).put("merchantName",name.trim()).put("address",address.trim()).put("hours",hours.trim()).put("merchantType",type).put("prepMinutes",prep).put("appVersionCode",21332).put("appVersionName","2.2.25").put("updatedAt",System.currentTimeMillis());
            // data is passed to ProfilePicker150.enrich before the patch, so anything it adds is
            // sent as well.
            ProfilePicker150.enrich(a,data);
            Method patch=rest.getDeclaredMethod("patch",String.class,String.class,JSONObject.class);patch.setAccessible(true);
            // The path is "/merchants/" plus the id, so id m42 gives "/merchants/m42". Any
            // exception up to here, wrapped ones included, ends in the "not saved" message.
            patch.invoke(null,"/merchants/"+merchantId,token,data);
            a.runOnUiThread(new Runnable(){public void run(){try{
                // If another merchant signed in while the request ran, the local cache and the
                // page are left untouched.
                if(!merchantId.equals(field(a,"merchantId")))return;
                ((SharedPreferences)field(a,"sp")).edit().putString("name",name.trim()).putString("address",address.trim()).putString("hours",hours.trim()).putInt("prep",prep).putString("merchantType",type).apply();
                Method send=Class.forName("id.biz.satset.merchant.StoryboardUI").getDeclaredMethod("send");send.setAccessible(true);send.invoke(null);
                script(a,"window.profileSaved()");Toast.makeText(a,"Profil berhasil tersimpan di server",Toast.LENGTH_SHORT).show();
            }catch(Exception e){failed(a,"Data tersimpan di server. Buka ulang profil untuk memuat perubahan.");}}});
        }catch(Exception e){a.runOnUiThread(new Runnable(){public void run(){failed(a,"Profil belum tersimpan di server. Periksa koneksi atau sesi akun lalu coba lagi.");}});}}},"merchant-profile-save").start();
    }

    /**
     * JSONObject.quote escapes the message, so quotes or newlines cannot break the JavaScript
     * string literal.
     */
    static void failed(Activity a,String m){script(a,"window.profileFailed("+JSONObject.quote(m)+")");}
    /**
     * A null list gives all zeros. Entries that are not JSONObjects are skipped and not counted.
     * Completed orders add their product total to revenue, and cancelled orders count toward total
     * only.
     */
    public static void orders(Activity a,List<?> list){int total=0,active=0,done=0;long revenue=0;if(list!=null)for(Object o:list){if(!(o instanceof JSONObject))continue;JSONObject j=(JSONObject)o;String st=j.optString("status","");total++;boolean completed=MerchantSync.done(st);boolean cancelled=MerchantSync.cancelled(st);if(completed){done++;revenue+=FollowupFix.productTotal(j);}else if(!cancelled)active++;}
        // Revenue is grouped with dots, so 1234567 becomes "Rp 1.234.567". The stats and summary
        // calls go through StoryboardUpgrade.decorate as one script.
        String body=StoryboardUpgrade.decorate("window.renderStats("+total+","+active+","+done+","+JSONObject.quote(String.format(new Locale("id","ID"),"Rp %,d",revenue).replace(',', '.'))+");"+"window.updateSummary("+JSONObject.quote("Data server berhasil dimuat • "+total+" pesanan")+");");
        // The script is stored before it runs so StoryboardUI keeps the latest one. Failure to
        // store it is ignored.
        try{Field f=Class.forName("id.biz.satset.merchant.StoryboardUI").getDeclaredField("currentOrder");f.setAccessible(true);f.set(null,body);}catch(Exception ignored){}
        script(a,body);}
}
