/*
 * Keeps an unsent correction as a draft in shared preferences, keyed per account, merchant and
 * revision, and restores it when the correction dialog first shows. A State per dialog listens to
 * the seven text fields and the type spinner and saves asynchronously on each change. It saves
 * synchronously with commit when the activity pauses, stops or saves instance state, and when the
 * dialog is dismissed. A successful submit clears the draft before dismissal, so the final save
 * does not write it back.
 */
package id.biz.satset.merchant;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

public final class CorrectionDraft131 {
    // Draft state for each open correction dialog.
    private static final Map<AlertDialog,State> STATES=new WeakHashMap<>();

    /**
     * Submit is rebound on every show, but draft state is created only on the first show of a
     * dialog.
     */
    public static void onShow(AlertDialog dialog,JSONObject live,EditText name,EditText owner,EditText phone,EditText address,EditText category,Spinner type,EditText start,EditText end,double[] coords,Activity activity,TextView error,DialogInterface shownDialog){
        Correction123.bindSubmit(dialog,live,name,owner,phone,address,category,type,start,end,coords,activity,error,shownDialog);
        if(STATES.containsKey(dialog)) return;
        String uid=activity.getSharedPreferences("merchantAccount",Context.MODE_PRIVATE).getString("uid","");
        // A null key from DraftRecord131.key disables drafting for this dialog, but submit stays
        // wired.
        String id=live.optString("id",Correction123.id(activity)),revision=live.optString("revision","");String key=DraftRecord131.key(uid,id,revision);if(key==null)return;
        State state=new State(activity,key,new EditText[]{name,owner,phone,address,category,start,end},type,coords,error);
        // restore runs before listen, so restored text does not trigger a save through the
        // watchers.
        STATES.put(dialog,state);state.restore();state.listen();dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){@Override public void onDismiss(DialogInterface d){State s=STATES.remove(dialog);if(s!=null)s.finish();}});
    }

    /**
     * Clearing first sets cleared, which makes the save inside finish do nothing when onSaved
     * dismisses the dialog.
     */
    public static void saved(Activity activity,JSONObject body,AlertDialog dialog){State state=STATES.get(dialog);if(state!=null)state.clear();Correction123.onSaved(activity,body,dialog);}

    private static final class State implements TextWatcher,Application.ActivityLifecycleCallbacks{
        /**
         * restoring mutes change events during restore; dirty means there is content worth saving;
         * cleared blocks all later writes; closed makes finish run once. previous keeps the
         * spinner's original listener so it can be chained and restored.
         */
        final Activity activity;final String key;final EditText[] fields;final Spinner type;final double[] coords;final TextView error;final SharedPreferences prefs;boolean restoring,dirty,cleared,closed;AdapterView.OnItemSelectedListener previous;
        State(Activity activity,String key,EditText[] fields,Spinner type,double[] coords,TextView error){this.activity=activity;this.key=key;this.fields=fields;this.type=type;this.coords=coords;this.error=error;prefs=activity.getSharedPreferences("merchantCorrectionDraft131",Context.MODE_PRIVATE);}
        /**
         * Field order must match the array built in onShow: name, owner, phone, address, category,
         * start, end. A saved type not found in the spinner leaves the selection unchanged.
         * Setting dirty lets a restored draft be saved again even if the user changes nothing.
         */
        void restore(){restoring=true;try{DraftRecord131 record=DraftRecord131.decode(prefs.getString(key,null));if(record==null)return;for(int i=0;i<type.getCount();i++)if(record.type.equals(String.valueOf(type.getItemAtPosition(i)))){type.setSelection(i);break;}for(int i=0;i<7;i++)fields[i].setText(record.fields[i]);if(coords!=null&&coords.length>=2){coords[0]=record.lat;coords[1]=record.lng;}dirty=true;}finally{restoring=false;}}
        /**
         * The spinner listener wraps the existing one, so earlier behavior still runs before each
         * change is recorded.
         */
        void listen(){for(EditText field:fields)field.addTextChangedListener(this);previous=type.getOnItemSelectedListener();type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){@Override public void onItemSelected(AdapterView<?> parent,View view,int position,long id){if(previous!=null)previous.onItemSelected(parent,view,position,id);changed();}@Override public void onNothingSelected(AdapterView<?> parent){if(previous!=null)previous.onNothingSelected(parent);}});activity.getApplication().registerActivityLifecycleCallbacks(this);}
        @Override public void beforeTextChanged(CharSequence s,int a,int b,int c){}
        @Override public void onTextChanged(CharSequence s,int a,int b,int c){}
        @Override public void afterTextChanged(Editable s){changed();}
        /**
         * Change events are ignored after close or clear and during restore.
         */
        void changed(){if(!closed&&!cleared&&!restoring){dirty=true;save(false);}}
        /**
         * commit is synchronous and reports failure, so durable saves can warn the user; other
         * saves use apply. Missing coordinates are stored as NaN.
         */
        void save(boolean durable){if(!dirty||cleared)return;try{String[] values=new String[7];for(int i=0;i<7;i++)values[i]=fields[i].getText().toString();double lat=coords!=null&&coords.length>=2?coords[0]:Double.NaN,lng=coords!=null&&coords.length>=2?coords[1]:Double.NaN;String chosen=String.valueOf(type.getSelectedItem());SharedPreferences.Editor editor=prefs.edit().putString(key,new DraftRecord131(values,chosen,lat,lng).encode());if(durable){if(!editor.commit())error.setText("Draf belum tersimpan. Periksa ruang penyimpanan HP.");}else editor.apply();}catch(RuntimeException error){this.error.setText("Draf belum tersimpan. Periksa ruang penyimpanan HP.");}}
        void clear(){cleared=true;dirty=false;prefs.edit().remove(key).apply();}
        /**
         * finish also runs on activity destruction, when the dismiss handler may not have removed
         * the entry. It therefore scans the map by identity before detaching the watchers and
         * restoring the spinner's original listener.
         */
        void finish(){if(closed)return;save(true);closed=true;Iterator<Map.Entry<AlertDialog,State>> iterator=STATES.entrySet().iterator();while(iterator.hasNext())if(iterator.next().getValue()==this)iterator.remove();for(EditText field:fields)field.removeTextChangedListener(this);type.setOnItemSelectedListener(previous);activity.getApplication().unregisterActivityLifecycleCallbacks(this);}
        /**
         * Other activities in the application share these callbacks, so each handler first checks
         * that the event belongs to the owning activity.
         */
        @Override public void onActivityStopped(Activity stopped){if(stopped==activity)save(true);}
        @Override public void onActivityPaused(Activity paused){if(paused==activity)save(true);}
        @Override public void onActivitySaveInstanceState(Activity saving,Bundle state){if(saving==activity)save(true);}
        @Override public void onActivityDestroyed(Activity destroyed){if(destroyed==activity)finish();}
        @Override public void onActivityCreated(Activity a,Bundle b){}
        @Override public void onActivityStarted(Activity a){}
        @Override public void onActivityResumed(Activity a){}
    }
}
