/*
 * Shows the merchant's registration status screen and, for a rejected registration, a correction
 * form that submits revised data. The status panel is rebuilt by show, whose edit button fetches
 * the live profile on the single IO thread and opens form only if the profile is still rejected.
 * form builds the dialog and defers wiring to CorrectionDraft131.onShow, which calls bindSubmit
 * once the dialog's buttons exist. bindSubmit validates and posts the data, then routes success
 * through CorrectionDraft131.saved to onSaved, which stores the phone and recreates the activity.
 */
package id.biz.satset.merchant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class Correction123 {
    /**
     * One worker thread runs both the profile fetch and the submit, so network calls from this
     * screen run one at a time in the order they were queued.
     */
    static final ExecutorService IO = Executors.newSingleThreadExecutor();

    /**
     * Converts dp to pixels, rounding to nearest: v=3 at density 1.5 gives 4.5+.5=5.0, so 5 px.
     */
    static int dp(Activity a,int v){return (int)(v*a.getResources().getDisplayMetrics().density+.5f);}
    static TextView text(Activity a,LinearLayout p,String c,int s,boolean b){TextView t=new TextView(a);t.setText(c);t.setTextSize(s);t.setTextColor(Color.rgb(32,40,48));if(b)t.setTypeface(null,Typeface.BOLD);t.setPadding(0,dp(a,10),0,dp(a,10));p.addView(t,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));return t;}
    static Button button(Activity a,LinearLayout p,String c,boolean primary){Button b=new Button(a);b.setText(c);b.setAllCaps(false);if(primary){b.setTextColor(Color.WHITE);b.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(232,0,39)));}p.addView(b,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(a,60)));return b;}
    /**
     * Prefers the resolved merchant id, falls back to the stored uid, and returns an empty string
     * when neither is saved.
     */
    static String id(Activity a){SharedPreferences sp=a.getSharedPreferences("merchantAccount",Context.MODE_PRIVATE);return sp.getString("resolvedMerchantId113",sp.getString("uid",""));}

    /**
     * The activity must implement Restore122.Host, because the buttons cast it to call
     * onRetryRestore122.
     */
    public static void show(Activity a,LinearLayout p,String state,String reason,boolean disabled) {
        // Clears the panel first, so repeated calls replace the status view instead of stacking
        // it.
        p.removeAllViews();
        boolean rejected = "REJECTED".equals(state);
        // A disabled account takes priority over a rejected one; any state other than REJECTED
        // shows the pending-review text.
        String title = disabled ? "Akun dinonaktifkan" : rejected ? "Perbaikan Data Resto" : "Pendaftaran Merchant"; 
        String body = disabled ? "Hubungi Admin PesanKita untuk meninjau akun Anda." : rejected ? "Data pendaftaran belum sesuai. Perbaiki data berikut, lalu ajukan kembali untuk diperiksa Admin." : "Pengajuan Anda sedang diperiksa Admin PesanKita.";
        CorrectionStyle128.text(a,p,title,22,true);
        CorrectionStyle128.text(a,p,body,15,false);
        // Strips one leading fixed rejection sentence and the whitespace after it, so the admin
        // note shows only the specific reason.
        if(reason!=null && !reason.isEmpty()){CorrectionStyle128.text(a,p,"Alasan / catatan Admin:\n"+reason.replaceFirst("^Pendaftaran ditolak\\.\\s*",""),15,true);}
        // The button stays disabled during the fetch so double taps can't queue two requests. The
        // profile is fetched again rather than reused, and if it is no longer REJECTED the host
        // reloads the status instead of opening a stale form. Both UI callbacks return early on a
        // finishing or destroyed activity, before touching views.
        if(rejected && !disabled){Button edit=CorrectionStyle128.button(a,p,"Perbaiki Data & Ajukan Ulang",true);edit.setOnClickListener(v->{edit.setEnabled(false);IO.execute(()->{try{String[] s=SessionFix.session(a);JSONObject live=RegistrationTransport123.call("merchant","merchantRegistration123/profile","GET",new JSONObject().put("id",id(a)),s[1]);a.runOnUiThread(()->{if(a.isFinishing()||a.isDestroyed())return;edit.setEnabled(true);try{if(!"REJECTED".equals(ProfileRest122.state(live.getJSONObject("profile")))){((Restore122.Host)a).onRetryRestore122();return;}form(a,live);}catch(Exception e){error(a,e);}});}catch(Exception e){a.runOnUiThread(()->{if(a.isFinishing()||a.isDestroyed())return;edit.setEnabled(true);error(a,e);});}});});}
        CorrectionStyle128.button(a,p,"Muat Ulang Status",false).setOnClickListener(v->((Restore122.Host)a).onRetryRestore122());
        CorrectionStyle128.button(a,p,"Masuk dengan Akun Google Lain",false).setOnClickListener(v->new AlertDialog.Builder(a).setTitle("Ganti akun Google?").setMessage("Data resto tetap tersimpan. Gunakan akun Google pemilik untuk melanjutkan perbaikan.").setNegativeButton("Batal",null).setPositiveButton("Ganti Akun",(d,i)->MerchantGoogleActivity.logout(a)).show());
    }
    /**
     * Puts a bold label above the input and caps its length at max characters through a length
     * filter.
     */
    static EditText field(Activity a,LinearLayout p,String label,String value,int type,int max){text(a,p,label,14,true);EditText e=new EditText(a);e.setText(value);e.setInputType(type);e.setTextSize(15);e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});p.addView(e,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));return e;}
    /**
     * Shows the error through RegistrationNetwork118.safeError rather than the raw exception
     * message.
     */
    static void error(Activity a,Exception e){new AlertDialog.Builder(a).setTitle("Data belum dapat diproses").setMessage(RegistrationNetwork118.safeError(e)).setPositiveButton("Tutup",null).show();}
    static void form(Activity a,JSONObject live) throws Exception{
        JSONObject p=live.getJSONObject("profile"); ScrollView scroll=new ScrollView(a); LinearLayout l=new LinearLayout(a); l.setOrientation(LinearLayout.VERTICAL); l.setPadding(dp(a,20),dp(a,10),dp(a,20),dp(a,20)); scroll.addView(l);
        // The Google email is shown as read-only text and is never placed in the submitted body.
        text(a,l,"Perbaiki data sesuai alasan Admin. Email mengikuti akun Google dan hanya dapat digunakan untuk satu resto.",14,false); text(a,l,"Email Google: "+p.optString("googleEmail"),14,true);
        // The name falls back to merchantName.
        EditText name=field(a,l,"Nama resto",p.optString("name",p.optString("merchantName")),InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_WORDS,100),owner=field(a,l,"Nama pemilik",p.optString("ownerName"),InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_WORDS,100),phone=field(a,l,"WhatsApp (+62)",RegistrationOptions119.tail(p.optString("phone")),InputType.TYPE_CLASS_NUMBER,11),address=field(a,l,"Alamat lengkap usaha",p.optString("address"),InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE,600),category=CategoryField127.field(a,l,"Kategori",p.optString("category"),InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_WORDS,100);
        // Replaces the whole filter array, so the length filter set by field no longer applies;
        // each edit is instead handed to RegistrationOptions119.insert with the incoming text and
        // the current value.
        phone.setFilters(new InputFilter[]{(s,st,en,d,ds,de)->RegistrationOptions119.insert(s.subSequence(st,en).toString(),d.toString(),ds,de)});
        // The coordinates live in a two-slot array so the map callback can update them from inside
        // a lambda. They start as NaN when the profile has neither latitude/longitude nor lat/lng,
        // which bindSubmit rejects.
        final double[] coords={p.optDouble("latitude",p.optDouble("lat",Double.NaN)),p.optDouble("longitude",p.optDouble("lng",Double.NaN))}; Button map=button(a,l,"Perbaiki Titik Usaha di Peta",false); map.setOnClickListener(v->LocationPicker115.open(a,coords[0],coords[1],address.getText().toString(),(addr,lat,lng)->{coords[0]=lat;coords[1]=lng;address.setText(addr);})); text(a,l,"Jenis usaha",14,true); Spinner type=new Spinner(a); type.setAdapter(new ArrayAdapter<>(a,android.R.layout.simple_spinner_dropdown_item,new String[]{"Food"})); type.setSelection(0); l.addView(type,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(a,48)));
        // Hours split on an en dash or a hyphen, so "09:00–22:00" gives two parts; any other count
        // falls back to 09:00 and 22:00. The time fields are not focusable, so a tap opens the
        // time picker instead of the keyboard.
        String[] hours=p.optString("hours","09:00–22:00").split("[–-]"); EditText start=TimeField130.field(a,l,"Jam buka",hours.length==2?hours[0]:"09:00",InputType.TYPE_CLASS_TEXT,5),end=TimeField130.field(a,l,"Jam tutup",hours.length==2?hours[1]:"22:00",InputType.TYPE_CLASS_TEXT,5); start.setFocusable(false); end.setFocusable(false); start.setOnClickListener(v->RegistrationForm114.time(a,start)); end.setOnClickListener(v->RegistrationForm114.time(a,end)); text(a,l,"Nomor HP yang sudah dipakai resto lain akan ditolak. Pengajuan ini memperbarui resto yang sama.",13,false); TextView error=text(a,l,"",14,false); error.setTextColor(Color.rgb(190,0,30));
        // The positive button gets a null listener here and is rewired after show. That way a
        // failed validation leaves the dialog open instead of letting the default click dismiss
        // it.
        AlertDialog d=new AlertDialog.Builder(a).setTitle("Perbaikan Data Resto").setView(scroll).setNegativeButton("Batal",null).setPositiveButton("Ajukan Ulang",null).create();
        // getButton returns null before the dialog is shown, so wiring has to happen in the show
        // listener.
        d.setOnShowListener(di->CorrectionDraft131.onShow(d,live,name,owner,phone,address,category,type,start,end,coords,a,error,di));d.show();
    }
    /**
     * Trimmed values must meet minimum lengths: name, owner and category at least 2 characters,
     * and address at least 10, so "Jl. Mawar" (9) is rejected. The id and revision come from the
     * fetched profile. Validation errors are thrown and end in the inline error text rather than a
     * dialog.
     */
    static void bindSubmit(AlertDialog d,JSONObject live,EditText name,EditText owner,EditText phone,EditText address,EditText category,Spinner type,EditText start,EditText end,double[] coords,Activity a,TextView error,DialogInterface di){d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{try{JSONObject body=new JSONObject().put("id",live.getString("id")).put("revision",live.getString("revision")).put("name",name.getText().toString().trim()).put("ownerName",owner.getText().toString().trim()).put("phone",RegistrationOptions119.canonical(phone.getText().toString())).put("address",address.getText().toString().trim()).put("category",category.getText().toString().trim()).put("merchantType",type.getSelectedItem().toString()).put("hours",TimeField130.read(start)+"–"+TimeField130.read(end)); if(body.getString("name").length()<2||body.getString("ownerName").length()<2||body.getString("address").length()<10||body.getString("category").length()<2)throw new IllegalArgumentException("Lengkapi nama resto, pemilik, alamat, dan kategori.");if(Double.isNaN(coords[0])||Double.isNaN(coords[1]))throw new IllegalArgumentException("Pilih titik usaha di peta.");body.put("latitude",coords[0]).put("longitude",coords[1]);
        // After a second confirmation, both buttons are disabled and the dialog is made
        // non-cancelable while the request runs, then restored on failure. A reply without
        // saved=true counts as a failure.
        new AlertDialog.Builder(a).setTitle("Ajukan ulang data ini?").setMessage("Admin akan memeriksa kembali data yang sudah diperbaiki.").setNegativeButton("Periksa lagi",null).setPositiveButton("Ya, Ajukan Ulang",(c,w)->{d.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);d.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);d.setCancelable(false);error.setText("Mengirim pengajuan…");IO.execute(()->{try{String[] s=SessionFix.session(a);JSONObject r=RegistrationTransport123.call("merchant","merchantRegistration123/submit","POST",body,s[1]);if(!r.optBoolean("saved"))throw new IllegalStateException("Pengajuan belum terkonfirmasi.");a.runOnUiThread(()->CorrectionDraft131.saved(a,body,d));}catch(Exception e){a.runOnUiThread(()->{if(a.isFinishing()||a.isDestroyed())return;d.setCancelable(true);d.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);d.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);error.setText(RegistrationNetwork118.safeError(e));});}});}).show();}catch(Exception e){error.setText(RegistrationNetwork118.safeError(e));}});}
    /**
     * The submitted body is passed in as result, so the canonical phone that was sent is written
     * to both preference files. Dismissing triggers the draft's dismiss handling, and recreate
     * then rebuilds the screen from the new status.
     */
    static void onSaved(Activity a,JSONObject result,AlertDialog d){if(a.isFinishing()||a.isDestroyed())return;a.getSharedPreferences("merchantAccount",Context.MODE_PRIVATE).edit().putString("phone",result.optString("phone")).apply();a.getSharedPreferences("merchant",Context.MODE_PRIVATE).edit().putString("phone",result.optString("phone")).apply();d.dismiss();a.recreate();}

}
