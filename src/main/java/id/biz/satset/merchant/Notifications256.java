/*
 * Shows a full-screen dialog with an inbox page loaded from an app asset into a WebView, which
 * calls back into Java through the "SatSetInbox" interface. open() binds the merchant through
 * InboxTools, registers a Host under the dialog's root layout, then starts load(), which calls
 * MerchantAdminNotifications.loadInbox on a worker thread. paint() finds the Host by that root,
 * turns the view's items into JSON without deleted entries, and publish() pushes it once the page
 * has loaded and the same account is still signed in. Dismissing the dialog unregisters the Host
 * and destroys the WebView.
 */
package id.biz.satset.merchant;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import id.biz.satset.common.HomeBanner584;
import id.biz.satset.growth.Hub;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Notifications256 {
    /**
     * Keyed weakly by root layout, so paint can tell its own inbox dialogs from other layouts.
     */
    static final Map<LinearLayout,Host> hosts=new WeakHashMap<>();
    static Class<?> inbox()throws Exception{return Class.forName("id.biz.satset.merchant.InboxTools");}
    static Object field(Object o,String n)throws Exception{Field f=o.getClass().getDeclaredField(n);f.setAccessible(true);return f.get(o);}
    /**
     * Invokes a static method by exact parameter types. Errors thrown inside it come back wrapped
     * in InvocationTargetException.
     */
    static Object call(Class<?> c,String n,Class<?>[] p,Object... a)throws Exception{Method m=c.getDeclaredMethod(n,p);m.setAccessible(true);return m.invoke(null,a);}
    /**
     * The Host is registered before load() starts, so paint can find it when data arrives. Any
     * failure during setup shows an alert dialog instead.
     */
    public static void open(Activity a,String token){try{call(inbox(),"bindMerchant",new Class[]{Activity.class,String.class},a,token);Dialog d=new Dialog(a,android.R.style.Theme_Material_Light_NoActionBar);LinearLayout root=new LinearLayout(a);root.setOrientation(LinearLayout.VERTICAL);Host h=new Host(a,d,root,token);hosts.put(root,h);root.addView(h.web,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));d.setContentView(root);HomeBanner584.showInbox(d);d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);d.getWindow().setStatusBarColor(0xFFBE0030);d.getWindow().setNavigationBarColor(0xFFF7F7FA);d.setOnDismissListener(dd->{hosts.remove(root);h.web.removeJavascriptInterface("SatSetInbox");h.web.destroy();});h.load();}catch(Exception e){new AlertDialog.Builder(a).setMessage("Notifikasi belum dapat dibuka. Coba kembali.").setPositiveButton("OK",null).show();}}
    /**
     * Returns false only when root is not a registered inbox. On any error it returns true and the
     * page shows its failure state. Items that InboxTools.deleted reports as deleted are left out,
     * and the page is ready only when the view is ready and not busy.
     */
    public static boolean paint(Activity a,Object view,LinearLayout root){Host h=hosts.get(root);if(h==null)return false;try{ArrayList<?> src=(ArrayList<?>)field(view,"items");JSONArray filtered=new JSONArray();Method deleted=inbox().getDeclaredMethod("deleted",view.getClass(),JSONObject.class);deleted.setAccessible(true);if(src!=null)for(Object item:src)if(!Boolean.TRUE.equals(deleted.invoke(null,view,item)))filtered.put(item);h.items=filtered;h.data=new JSONObject().put("items",filtered).put("error",field(view,"listError")).put("deletionError",field(view,"error")).put("ready",Boolean.TRUE.equals(field(view,"ready"))&&!Boolean.TRUE.equals(field(view,"busy")));h.publish();}catch(Exception e){h.web.evaluateJavascript("showFailure()",null);}return true;}
    /**
     * The uid is captured once here for alive(). File and content access are off, and
     * shouldOverrideUrlLoading returns true, so the page cannot navigate away. The asset is read
     * in 4 KB chunks and decoded as UTF-8. onPageFinished publishes any data that arrived before
     * the page loaded.
     */
    public static final class Host{public final Activity activity;final Dialog dialog;final LinearLayout body;final String token,uid;final WebView web;public JSONArray items=new JSONArray();JSONObject data;boolean pageReady=false,loading=false;Host(Activity a,Dialog d,LinearLayout b,String t)throws Exception{activity=a;dialog=d;body=b;token=t;uid=a.getSharedPreferences("merchantAccount",Activity.MODE_PRIVATE).getString("uid","");web=new WebView(a);web.setBackgroundColor(0xFFF7F7FA);WebSettings s=web.getSettings();s.setJavaScriptEnabled(true);s.setAllowFileAccess(false);s.setAllowContentAccess(false);web.addJavascriptInterface(this,"SatSetInbox");Hub.attach(web);web.setWebViewClient(new WebViewClient(){public void onPageFinished(WebView v,String u){pageReady=true;publish();}public boolean shouldOverrideUrlLoading(WebView v,String u){return true;}});InputStream in=a.getAssets().open("notifications256.html");ByteArrayOutputStream out=new ByteArrayOutputStream();byte[]x=new byte[4096];int n;while((n=in.read(x))!=-1)out.write(x,0,n);in.close();web.loadDataWithBaseURL("https://satset.invalid/",out.toString("UTF-8"),"text/html","UTF-8",null);}
        /**
         * Besides the dialog and activity being alive, the stored uid must be non-empty and equal
         * to the captured one. Signing out or switching accounts therefore turns publishing and
         * every bridge call into a no-op.
         */
        boolean alive(){return dialog.isShowing()&&!activity.isFinishing()&&!activity.isDestroyed()&&!uid.isEmpty()&&uid.equals(activity.getSharedPreferences("merchantAccount",Activity.MODE_PRIVATE).getString("uid",""));}
        /**
         * If data comes in before the page finishes loading, nothing is sent here. onPageFinished
         * calls this again later.
         */
        public void publish(){if(pageReady&&data!=null&&alive())web.evaluateJavascript("receive("+data.toString()+")",null);}
        /**
         * The loading flag stops loads from overlapping and is cleared in finally, so one failed
         * load does not block later refreshes.
         */
        void load(){if(loading||!alive())return;loading=true;new Thread(()->{try{call(Class.forName("id.biz.satset.merchant.MerchantAdminNotifications"),"loadInbox",new Class[]{String.class,Activity.class,Dialog.class,LinearLayout.class},token,activity,dialog,body);}catch(Exception e){activity.runOnUiThread(()->{if(alive())web.evaluateJavascript("showFailure()",null);});}finally{loading=false;}},"satset-inbox").start();}
        /**
         * JavascriptInterface methods run on a WebView background thread, so each one moves its
         * work to the UI thread.
         */
        @JavascriptInterface public void close(){activity.runOnUiThread(()->dialog.dismiss());}
        @JavascriptInterface public void refresh(){activity.runOnUiThread(()->{if(alive())load();});}
        /**
         * Hands this Host, the operation and the item id to InboxTools.action. If that fails, the
         * user is asked to reload.
         */
        @JavascriptInterface public void action(String op,String id){activity.runOnUiThread(()->{if(!alive())return;try{call(inbox(),"action",new Class[]{Object.class,String.class,String.class},this,op,id);}catch(Exception e){Toast.makeText(activity,"Coba muat ulang notifikasi.",Toast.LENGTH_SHORT).show();}});}
    }
}
