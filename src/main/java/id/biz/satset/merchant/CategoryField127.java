/*
 * Builds a form field through Correction123.field and leaves it unchanged unless its label is
 * exactly "Kategori". That field becomes a picker: a tap opens a single-choice dialog filled from
 * CategoryOptions127 and writes the chosen option back. A chevron drawn at its end marks it as
 * tappable.
 */
package id.biz.satset.merchant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

/** Turns the "Kategori" field into a read-only picker. */
public final class CategoryField127{
 public static EditText field(final Activity activity,LinearLayout parent,String label,String value,int type,int max){
  final EditText edit=Correction123.field(activity,parent,label,value,type,max);
  if(!"Kategori".equals(label))return edit;
  // With no key listener and no focus the keyboard never opens, so only the dialog changes the
  // text; setClickable keeps taps reaching the listener.
  edit.setKeyListener(null);edit.setCursorVisible(false);edit.setFocusable(false);edit.setClickable(true);edit.setHint("Pilih kategori usaha");
  edit.setContentDescription("Kategori usaha. Ketuk untuk memilih");edit.setMinHeight(dp(activity,48));edit.setCompoundDrawablePadding(dp(activity,10));edit.setCompoundDrawables(null,null,new Chevron(activity),null);
  // picker lives in the listener, so taps made while a dialog shows are ignored. onDismiss clears
  // it so the next tap can open a new one.
  edit.setOnClickListener(new View.OnClickListener(){AlertDialog picker;
   @Override public void onClick(View view){if(activity.isFinishing()||activity.isDestroyed()||picker!=null&&picker.isShowing())return;
    // The current text is passed in, so a saved value outside the fixed list shows first and is
    // preselected. An empty field gives index -1, so no item is checked.
    final String[] options=CategoryOptions127.choices(false,edit.getText().toString());
    picker=new AlertDialog.Builder(activity).setTitle("Pilih kategori resto").setSingleChoiceItems(options,CategoryOptions127.selected(options,edit.getText().toString()),new DialogInterface.OnClickListener(){@Override public void onClick(DialogInterface dialog,int which){if(which>=0&&which<options.length){edit.setText(options[which]);edit.setError(null);dialog.dismiss();}}}).setNegativeButton("Batal",null).create();
    picker.setOnDismissListener(new DialogInterface.OnDismissListener(){@Override public void onDismiss(DialogInterface dialog){picker=null;}});picker.show();
   }});
  return edit;
 }
 /**
  * Converts dp to pixels, rounded: 20 at density 2.0 gives 40.
  */
 static int dp(Activity activity,int value){return Math.round(activity.getResources().getDisplayMetrics().density*value);}
 static final class Chevron extends Drawable{final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);Chevron(Activity activity){int size=dp(activity,20);setBounds(0,0,size,size);paint.setColor(0xff142b49);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(dp(activity,2));paint.setStrokeCap(Paint.Cap.ROUND);paint.setStrokeJoin(Paint.Join.ROUND);}
  /**
   * The stroke runs from 25% to 75% across and dips from 40% to 65% down, drawing a downward V
   * inside the bounds.
   */
  @Override public void draw(Canvas canvas){Rect b=getBounds();Path path=new Path();path.moveTo(b.left+b.width()*.25f,b.top+b.height()*.40f);path.lineTo(b.left+b.width()*.5f,b.top+b.height()*.65f);path.lineTo(b.left+b.width()*.75f,b.top+b.height()*.40f);canvas.drawPath(path,paint);}
  @Override public void setAlpha(int alpha){paint.setAlpha(alpha);}@Override public void setColorFilter(ColorFilter filter){paint.setColorFilter(filter);}@Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}
 }
}
