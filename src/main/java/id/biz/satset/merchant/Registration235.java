/*
 * Builds the merchant splash screen and the registration dialog, and keeps the extra form details
 * until registration reads them. startup and show reach into the host activity by reflection: they
 * write its private views, read its session and status, and call its methods whose names start
 * with formShown, formSubmit and formCancel. The dialog checks the fields in order when the
 * positive button is pressed. It then stores owner, address, category, hours and prep time in
 * DETAILS under the activity and calls formSubmit. augment later copies those stored values into
 * the registration payload, and fails if submit never stored them.
 */
package id.biz.satset.merchant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import id.biz.satset.growth.Hub;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

public final class Registration235 {
  /**
   * ARGB colours: INK for labels and input text, MUTED for helper text, RED for accents, focused
   * borders and the submit button.
   */
  static final int INK=0xFF182230, MUTED=0xFF697586, RED=0xFFD50027;
  /**
   * Weak keys let an entry go once its activity is no longer reachable; the synchronized wrapper
   * serializes put and get made from different threads.
   */
  static final Map<Activity,JSONObject> DETAILS=Collections.synchronizedMap(new WeakHashMap<Activity,JSONObject>());

  /**
   * RegistrationForm114.augment fills p first, and the five detail keys are written over it
   * afterwards, so they win on any clash. The entry exists only once the dialog has passed every
   * check at submit; otherwise the exception's message asks the user to finish the form.
   */
  public static JSONObject augment(Activity a, JSONObject p) throws Exception {
    RegistrationForm114.augment(a,p);
    JSONObject details=DETAILS.get(a); if(details==null) throw new Exception("Lengkapi formulir pendaftaran terlebih dahulu.");
    String[] keys={"ownerName","address","category","hours","prepMinutes"};
    // details.get throws for a missing key, but show always puts all five keys together.
    for(String key:keys) p.put(key,details.get(key));
    return p;
  }

  /**
   * Replaces the activity's content with a full-screen logo splash. The hidden TextView and the
   * cover layout are written into the activity's private fields state and body. These must be
   * declared on its concrete class, because getDeclaredField does not search superclasses. Any
   * failure, including a missing field or asset, becomes an IllegalStateException.
   */
  public static void startup(Activity a){try{
    LinearLayout root=new LinearLayout(a); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFFFFFFFF);
    TextView state=new TextView(a); state.setVisibility(View.GONE);
    Field f=a.getClass().getDeclaredField("state"); f.setAccessible(true); f.set(a,state); root.addView(state);
    LinearLayout cover=new LinearLayout(a); cover.setOrientation(LinearLayout.VERTICAL);
    f=a.getClass().getDeclaredField("body"); f.setAccessible(true); f.set(a,cover);
    // cover fills the root, and the logo is also MATCH_PARENT, so FIT_CENTER centres the image
    // over the whole screen.
    root.addView(cover,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
    ImageView logo=new ImageView(a); logo.setBackgroundColor(0xFFFFFFFF); logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
    InputStream in=a.getAssets().open("merchant-logo.webp"); logo.setImageDrawable(Drawable.createFromStream(in,null)); in.close();
    cover.addView(logo,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
    a.setContentView(root);
  }catch(Exception e){throw new IllegalStateException("Layar awal belum siap",e);}}

  public static void addLogo(Activity a, LinearLayout root){try{
    ImageView logo=new ImageView(a);
    InputStream in=a.getAssets().open("merchant-logo.webp");
    logo.setImageDrawable(Drawable.createFromStream(in,null)); in.close();
    logo.setContentDescription("SatSet Merchant"); logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
    // The logo is a fixed 128 dp high, with 12 dp below it before the title that show adds next.
    LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(a,128)); lp.bottomMargin=dp(a,12); root.addView(logo,lp);
  }catch(Exception e){throw new IllegalStateException("Logo tidak tersedia",e);}}

  /**
   * Trims before measuring, so " a " has length 1 and fails a min of 2; a field that passes has
   * its old error cleared.
   */
  static boolean valid(EditText f,int min,String msg){String s=f.getText().toString().trim(); if(s.length()<min){f.setError(msg);f.requestFocus();return false;} f.setError(null);return true;}
  static String value(EditText f){return f.getText().toString().trim();}
  /**
   * Converts dp to pixels with rounding; at density 2.75, 54 dp is 148.5 and rounds to 149 px.
   */
  static int dp(Activity a,int dp){return Math.round(dp*a.getResources().getDisplayMetrics().density);}
  /**
   * A stroke colour of 0 means no border; radius is given in dp.
   */
  static GradientDrawable bg(Activity a,int fill,int stroke,int radius){GradientDrawable o=new GradientDrawable(); o.setColor(fill); o.setCornerRadius(dp(a,radius)); if(stroke!=0) o.setStroke(dp(a,1),stroke); return o;}
  /**
   * Size is in sp, since setTextSize(int) uses scaled pixels; lines get 3 dp of extra spacing.
   */
  static TextView text(Activity a,String value,int size,int color,boolean bold){TextView o=new TextView(a); o.setText(value); o.setTextSize(size); o.setTextColor(color); o.setTypeface(Typeface.create("sans-serif",bold?Typeface.BOLD:Typeface.NORMAL)); o.setLineSpacing(dp(a,3),1f); return o;}
  /**
   * The last argument becomes the top margin, so v sits that many dp below the previous view, at
   * full width and wrapped height.
   */
  static void add(Activity a,LinearLayout root,View v,int bottom){LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);lp.topMargin=dp(a,bottom);root.addView(v,lp);}
  /**
   * Adds a bold label 18 dp below the previous view and a single-line input 7 dp under the label,
   * capped at max characters by a LengthFilter. The border turns red while the input has focus and
   * goes back to grey when it loses focus.
   */
  static EditText field(Activity a,LinearLayout root,String label,String hint,int type,int max){
    add(a,root,text(a,label,13,INK,true),18);
    EditText e=new EditText(a); e.setTextSize(16); e.setTextColor(INK); e.setHintTextColor(0xFF98A2B3); e.setHint(hint); e.setSingleLine(true); e.setInputType(type);
    e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)}); e.setPadding(dp(a,14),dp(a,12),dp(a,14),dp(a,12));
    e.setMinHeight(dp(a,54));
    e.setBackground(bg(a,0xFFF9FAFB,0xFFDFE3E8,12)); e.setBackgroundTintList(null); add(a,root,e,7);
    e.setOnFocusChangeListener((v,focus)->e.setBackground(bg(a,0xFFF9FAFB,focus?0xFFD50027:0xFFDFE3E8,12))); return e;
  }

  /**
   * Reads a private field declared on the activity's own class; a missing name throws
   * NoSuchFieldException.
   */
  static Object read(Activity a,String name) throws Exception{Field f=a.getClass().getDeclaredField(name);f.setAccessible(true);return f.get(a);}
  /**
   * Calls the first declared method whose name begins with starts and whose parameter count equals
   * args.length. Only the count is matched, not the types, and getDeclaredMethods has no fixed
   * order, so each prefix should match one method of that arity. Exceptions thrown by the target
   * arrive wrapped in InvocationTargetException.
   */
  static void invoke(Activity a,String starts,Object...args) throws Exception{
    for(Method m:a.getClass().getDeclaredMethods())
      if(m.getName().startsWith(starts)&&m.getParameterTypes().length==args.length){m.setAccessible(true);m.invoke(a,args);return;}
    throw new Exception("Formulir belum dapat disiapkan.");
  }

  public static void show(Activity a){
    // A finishing or destroyed activity cannot host a dialog, so nothing is built.
    if(a.isFinishing()||a.isDestroyed())return;
    try{
      JSONObject sess=(JSONObject)read(a,"session");
      // An empty or missing email stops here; the outer catch turns this, and any reflection
      // failure, into the sign-in toast.
      String email=sess.optString("email",""); if(email.isEmpty()) throw new Exception("Silakan masuk dengan Google terlebih dahulu.");
      ((TextView)read(a,"status")).setText("Google terverifikasi. Lengkapi identitas usaha Anda.");
      ScrollView sv=new ScrollView(a); sv.setFillViewport(true);
      // root is wrapped in the ScrollView so the long form can scroll when the keyboard resizes
      // the window.
      LinearLayout root=new LinearLayout(a); root.setOrientation(LinearLayout.VERTICAL); Hub.staffButton(a, root); root.setPadding(dp(a,22),dp(a,22),dp(a,22),dp(a,24)); root.setBackgroundColor(0xFFFFFFFF); sv.addView(root);
      addLogo(a,root); add(a,root,text(a,"Daftarkan usaha Anda",25,INK,true),8);
      add(a,root,text(a,"Mulai melayani pelanggan lewat SatSet Food.",14,MUTED,false),6);
      LinearLayout account=new LinearLayout(a); account.setOrientation(LinearLayout.VERTICAL); account.setPadding(dp(a,14),dp(a,12),dp(a,14),dp(a,12)); account.setBackground(bg(a,0xFFFFF2F5,0,12));
      add(a,account,text(a,"✓  Akun Google terhubung",12,RED,true),0); TextView e=text(a,email,14,INK,true); e.setTextIsSelectable(true); add(a,account,e,4); add(a,root,account,18);

      EditText name=field(a,root,"Nama resto / toko","Kedai Contoh Rasa",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_WORDS,100); name.setImeOptions(EditorInfo.IME_ACTION_NEXT);
      EditText phone=field(a,root,"Nomor HP / WhatsApp","Contoh: 081234567890",InputType.TYPE_CLASS_PHONE,20); phone.setImeOptions(EditorInfo.IME_ACTION_DONE);
      add(a,root,text(a,"Gunakan nomor aktif milik pengelola usaha.",12,MUTED,false),5);

      add(a,root,text(a,"Jenis usaha",13,INK,true),18);
      // Position 0 is a placeholder; only position 1 passes the check at submit.
      Spinner type=new Spinner(a); ArrayAdapter<String> ta=new ArrayAdapter<>(a,android.R.layout.simple_spinner_item,new String[]{"Pilih jenis usaha","SatSet Food · Restoran & makanan"}); ta.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); type.setAdapter(ta); type.setPadding(dp(a,12),dp(a,8),dp(a,8),dp(a,8)); type.setMinimumHeight(dp(a,54)); type.setBackground(bg(a,0xFFF9FAFB,0xFFDFE3E8,12)); add(a,root,type,7);

      EditText owner=field(a,root,"Nama pemilik / penanggung jawab","Nama lengkap pengelola",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_WORDS,100);
      EditText address=field(a,root,"Alamat lengkap usaha","Jalan, nomor, kelurahan, kota",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,500); address.setSingleLine(false); address.setMinLines(2); address.setMaxLines(4);
      TextView categoryLabel=text(a,"Kategori usaha",13,INK,true); add(a,root,categoryLabel,18);
      // The category spinner starts without an adapter, and TypeListener fills it once a real
      // business type is picked.
      Spinner category=new Spinner(a); category.setMinimumHeight(dp(a,54)); category.setBackground(bg(a,0xFFF9FAFB,0xFFDFE3E8,12)); add(a,root,category,7);
      EditText opens=field(a,root,"Jam buka setiap hari","Contoh: 09:00",InputType.TYPE_CLASS_DATETIME|InputType.TYPE_DATETIME_VARIATION_TIME,5);
      EditText closes=field(a,root,"Jam tutup setiap hari","Contoh: 22:00",InputType.TYPE_CLASS_DATETIME|InputType.TYPE_DATETIME_VARIATION_TIME,5);
      TextView prepLabel=text(a,"Estimasi persiapan (menit)",13,INK,true); add(a,root,prepLabel,18);
      // The filter allows three digits, so up to 999 can be typed; submit narrows the value to 1
      // to 180.
      EditText prep=new EditText(a); prep.setInputType(InputType.TYPE_CLASS_NUMBER); prep.setHint("Contoh: 15"); prep.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)}); prep.setPadding(dp(a,14),dp(a,12),dp(a,14),dp(a,12));
      prep.setBackground(bg(a,0xFFF9FAFB,0xFFDFE3E8,12)); add(a,root,prep,7);

      RegistrationForm114.enhance(a, root);
      type.setOnItemSelectedListener(new TypeListener(name, categoryLabel, prepLabel, a, category));
      add(a,root,text(a,"Jenis usaha SatSet Food ditetapkan saat pendaftaran.",12,MUTED,false),20);

      // The null listeners are replaced in the show listener. A positive button set on the builder
      // always dismisses the dialog, but a click listener set directly on the button keeps it open
      // when a check fails.
      AlertDialog dialog=new AlertDialog.Builder(a).setView(sv).setPositiveButton("Daftarkan Usaha",null).setNegativeButton("Kembali",null).create();
      // Outside touches cannot close the form. Back or cancel forwards the DialogInterface to the
      // activity's formCancel method, and a missing method is ignored.
      dialog.setCanceledOnTouchOutside(false); dialog.setOnCancelListener(di->{try{invoke(a,"formCancel",di);}catch(Exception ignored){}});
      dialog.setOnShowListener(di->{try{
        // formShown gets the dialog, the name, phone and type views, and the same dialog again as
        // a DialogInterface. If no five-argument match exists, the form shows a toast and closes.
        invoke(a,"formShown",dialog,name,phone,type,di);
        Button pos=dialog.getButton(AlertDialog.BUTTON_POSITIVE), neg=dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        pos.setTextColor(Color.WHITE); pos.setAllCaps(false); pos.setTextSize(14); pos.setTypeface(null,Typeface.BOLD); pos.setBackground(bg(a,RED,0,12)); pos.setPadding(dp(a,18),0,dp(a,18),0); neg.setTextColor(RED); neg.setAllCaps(false);
        pos.setOnClickListener(v->{
          // Checks run top to bottom and stop at the first failure, which focuses that field;
          // RegistrationForm114's own checks come first.
          if(!RegistrationForm114.validate(a)) return;
          name.setError(null); phone.setError(null);
          if(name.getText().toString().trim().length()<2){name.setError("Nama usaha minimal 2 karakter");name.requestFocus();return;}
          // Accepts only digits, plus, space, brackets and hyphen; an empty value fails because
          // the pattern needs at least one character.
          if(!phone.getText().toString().trim().matches("[+0-9 ()-]+")){phone.setError("Isi nomor HP yang valid");phone.requestFocus();return;}
          if(type.getSelectedItemPosition()==0){Toast.makeText(a,"Pilih SatSet Food terlebih dahulu.",Toast.LENGTH_LONG).show();type.requestFocus();return;}
          if(!valid(owner,2,"Isi nama pemilik minimal 2 karakter")||!valid(address,10,"Isi alamat usaha lengkap")) return;
          if(category.getSelectedItemPosition()==0){Toast.makeText(a,"Pilih kategori usaha.",Toast.LENGTH_LONG).show();category.requestFocus();return;}
          // Only zero-padded 24-hour times pass: "09:00" and "23:59" match, "9:00" and "24:00" do
          // not.
          if(!value(opens).matches("(?:[01][0-9]|2[0-3]):[0-5][0-9]")){opens.setError("Gunakan format 09:00");opens.requestFocus();return;}
          if(!value(closes).matches("(?:[01][0-9]|2[0-3]):[0-5][0-9]")){closes.setError("Gunakan format 22:00");closes.requestFocus();return;}
          // Equal times are rejected, but a closing time earlier than opening, such as 22:00 to
          // 02:00, is accepted.
          if(value(opens).equals(value(closes))){closes.setError("Jam buka dan tutup harus berbeda");closes.requestFocus();return;}
          // Empty or non-numeric input leaves m at 0, which the range check then rejects.
          int m=0; try{m=Integer.parseInt(value(prep));}catch(Exception ignored){}
          if(m<1||m>180){prep.setError("Isi 1 sampai 180 menit");prep.requestFocus();return;}
          try{
            // Stored before formSubmit so that augment can find it; hours joins the two times with
            // an en dash, for example "09:00–22:00".
            DETAILS.put(a,new JSONObject().put("ownerName",value(owner)).put("address",value(address)).put("category",category.getSelectedItem().toString()).put("hours",value(opens)+"\u2013"+value(closes)).put("prepMinutes",m));
            // The activity's handler expects a business-type spinner; pass one fixed to "Food".
            Spinner food=new Spinner(a);
            food.setAdapter(new ArrayAdapter<>(a,android.R.layout.simple_spinner_item,new String[]{"Food"})); food.setSelection(0);
            // formSubmit gets the name and phone fields, the fixed spinner, the dialog and the
            // clicked button. Any failure, including no matching method, ends in the retry toast.
            invoke(a,"formSubmit",name,phone,food,dialog,v);
          }catch(Exception error){Toast.makeText(a,"Pendaftaran belum berhasil. Coba kembali.",Toast.LENGTH_LONG).show();}
        });
      }catch(Exception failure){Toast.makeText(a,"Formulir belum dapat dibuka.",Toast.LENGTH_LONG).show();dialog.dismiss();}});
      dialog.show(); Window w=dialog.getWindow();
      // Width is the screen width less 24 dp, capped at 460 dp: a 1080 px screen at density 2.75
      // gives min(1014, 1265) = 1014 px. ADJUST_RESIZE shrinks the window for the keyboard.
      if(w!=null){w.setBackgroundDrawable(bg(a,0xFFFFFFFF,0,22));w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);w.setLayout(Math.min(a.getResources().getDisplayMetrics().widthPixels-dp(a,24),dp(a,460)),ViewGroup.LayoutParams.WRAP_CONTENT);}
      // Gives focus to the scroll view, not an input field, when the form opens.
      sv.setFocusableInTouchMode(true); sv.requestFocus();
    }catch(Exception e){Toast.makeText(a,"Masuk kembali dengan akun Google untuk mendaftar.",Toast.LENGTH_LONG).show();}
  }

  /**
   * Business-type listener of the registration form: once SatSet Food is picked, the category
   * spinner gets its placeholder and the food categories.
   */
  static class TypeListener implements AdapterView.OnItemSelectedListener {
    final EditText name;
    final TextView categoryLabel;
    final TextView prepLabel;
    final Activity activity;
    /**
     * Target spinner; an adapter already set on it marks the list as filled.
     */
    final Spinner category;

    TypeListener(EditText name, TextView categoryLabel, TextView prepLabel, Activity activity,
                 Spinner category) {
      this.name = name;
      this.categoryLabel = categoryLabel;
      this.prepLabel = prepLabel;
      this.activity = activity;
      this.category = category;
    }

    /** Position 0 is the type placeholder. The list is filled once and keeps its selection. */
    @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      if (position == 0 || category.getAdapter() != null) return;
      String[] food = CategoryOptions127.choices(false, "");
      // With n food choices, items has n + 1 entries and the placeholder at position 0, which the
      // submit check rejects.
      String[] items = new String[food.length + 1];
      items[0] = "Pilih kategori usaha";
      System.arraycopy(food, 0, items, 1, food.length);
      ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, items);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      category.setAdapter(adapter);
    }

    @Override public void onNothingSelected(AdapterView<?> parent) {}
  }
}
