/*
 * Registers a merchant with the signed-in session and reports the outcome on the UI thread. It
 * builds the payload from the stored dialog details and lets RegistrationLogic121.register write
 * and read records through a Store that maps paths to authenticated URLs.
 */
package id.biz.satset.merchant;

import android.app.Activity;
import android.app.AlertDialog;

import java.net.URLEncoder;

import org.json.JSONObject;

public final class RegistrationEngine121 {
  public static void run(final Activity activity,final String phone,final JSONObject session,final String name,final String type,final AlertDialog dialog){
    // The activity must implement GoogleRouting120.Host; this cast is outside the try, so a wrong
    // activity throws to the caller.
    final GoogleRouting120.Host host=(GoogleRouting120.Host)activity;
    try{
      final String token=session.getString("idToken");
      // Throws when the dialog stored no details, which leads to the error path.
      final JSONObject template=Registration235.augment(activity,new JSONObject());
      JSONObject result=RegistrationLogic121.register(session,phone,name,type,template,System.currentTimeMillis(),new RegistrationLogic121.Store(){
        @Override
        public void create(String path,JSONObject body)throws Exception{
          RegistrationNetwork118.request("PUT",url(path),body,"null_etag");
        }
        @Override
        public JSONObject get(String path)throws Exception{
          return RegistrationNetwork118.request("GET",url(path),null,null);
        }
        String url(String path)throws Exception{
          // Appends path plus ".json" to the merchants URL, with the token URL-encoded as the auth
          // parameter.
          return "https://merchant-rtdb.example/merchants/"+path+".json?auth="+URLEncoder.encode(token,"UTF-8");
        }
      });
      final JSONObject profile=result.getJSONObject("profile");
      final String id=result.getString("id");
      // Posted to the UI thread and dropped if the activity is finishing or destroyed.
      activity.runOnUiThread(()->{
        if(activity.isFinishing()||activity.isDestroyed())return;
        dialog.dismiss();
        host.onStoreReady120(session,profile,id);
      });
    }catch(Exception error){
      activity.runOnUiThread(()->{
        if(activity.isFinishing()||activity.isDestroyed())return;
        // Re-enables cancel and both buttons so the user can edit the form and submit again.
        dialog.setCancelable(true);
        if(dialog.getButton(AlertDialog.BUTTON_POSITIVE)!=null)dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        if(dialog.getButton(AlertDialog.BUTTON_NEGATIVE)!=null)dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
        host.onRouteError120(error);
        new AlertDialog.Builder(activity).setTitle("Pendaftaran belum berhasil").setMessage(RegistrationNetwork118.safeError(error)).setPositiveButton("Kembali ke formulir",null).show();
      });
    }
  }
}
