/*
 * Restyles screens whose views come from Correction123. content() finds or builds one scroll view
 * holding a padded vertical column inside the given root, and text() and button() pass that column
 * to Correction123 and restyle the view it returns. After the first call has set up the column,
 * later calls with the same root reuse it, so the root's older children are removed only once.
 * text() chooses one of three looks: a navy header card for sizes of 22 and up, a collapsible card
 * for admin notes, or plain gray body text.
 */
package id.biz.satset.merchant;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class CorrectionStyle128 {
    static final int NAVY=0xFF142B49, GOLD=0xFFD6A84B, GRAY=0xFF778597, SOFT=0xFFF7F9FC;

    /**
     * Rounds density-scaled pixels to the nearest integer; for example 20 dp at density 2.75 gives
     * 55 px.
     */
    static int dp(Activity a,int v){return Math.round(v*a.getResources().getDisplayMetrics().density);}
    /**
     * Any failure to load the bundled font asset falls back to the system sans-serif font with the
     * matching weight.
     */
    static Typeface font(Activity a,boolean b){try{return Typeface.createFromAsset(a.getAssets(),"brand/fonts/Poppins-"+(b?"SemiBold":"Regular")+".ttf");}catch(Exception e){return Typeface.create("sans-serif",b?Typeface.BOLD:Typeface.NORMAL);}}
    /**
     * A stroke of 0 means no border; the radius is given in dp and converted here.
     */
    static GradientDrawable shape(Activity a,int fill,int stroke,int r){GradientDrawable g=new GradientDrawable();g.setColor(fill);g.setCornerRadius(dp(a,r));if(stroke!=0)g.setStroke(dp(a,1),stroke);return g;}

    static LinearLayout content(Activity a,LinearLayout root){
        // Reuse applies only when the root holds exactly one ScrollView whose first child is a
        // LinearLayout, which is the layout built below.
        if(root.getChildCount()==1 && root.getChildAt(0) instanceof ScrollView){
            View child=((ScrollView)root.getChildAt(0)).getChildAt(0);
            if(child instanceof LinearLayout)return(LinearLayout)child;
        }
        // Any other layout is cleared, so views added to the root before the first styled call are
        // discarded.
        root.removeAllViews();root.setOrientation(LinearLayout.VERTICAL);root.setPadding(0,0,0,0);root.setBackgroundColor(SOFT);
        ScrollView s=new ScrollView(a);s.setFillViewport(true);s.setClipToPadding(false);s.setVerticalScrollBarEnabled(false);
        LinearLayout c=new LinearLayout(a);c.setOrientation(LinearLayout.VERTICAL);c.setPadding(dp(a,20),dp(a,24),dp(a,20),dp(a,32));
        // The column wraps its content while fillViewport stretches the scroll view, so short
        // pages still fill the screen.
        s.addView(c,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));root.addView(s,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));return c;
    }

    static TextView label(Activity a,String t,int sp,boolean bold,int color){TextView v=new TextView(a);v.setText(t);v.setTextSize(sp);v.setTextColor(color);v.setTypeface(font(a,bold));v.setIncludeFontPadding(false);v.setLineSpacing(dp(a,3),1f);return v;}

    public static TextView text(Activity a,LinearLayout root,String t,int sp,boolean bold){
        LinearLayout c=content(a,root);TextView v;
        // Sizes of 22 and up are treated as the page title; the requested size is replaced by a
        // fixed 24.
        if(sp>=22){
            LinearLayout h=new LinearLayout(a);h.setOrientation(LinearLayout.VERTICAL);h.setPadding(dp(a,20),dp(a,20),dp(a,20),dp(a,20));h.setBackground(shape(a,NAVY,0,20));
            // A small gold caption goes into the card before the title, and the title is then
            // restyled in white with its own top gap.
            h.addView(label(a,"SATSET MERCHANT",10,true,GOLD));v=Correction123.text(a,h,t,24,true);v.setTextSize(24);v.setTypeface(font(a,true));v.setTextColor(0xFFFFFFFF);v.setPadding(0,dp(a,10),0,0);v.setLineSpacing(dp(a,2),1f);
            c.addView(h,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));return v;
        }
        // The prefix must match exactly, colon included; any other text falls through to the plain
        // style.
        if(t!=null&&t.startsWith("Alasan / catatan Admin:")){
            LinearLayout box=new LinearLayout(a);box.setOrientation(LinearLayout.VERTICAL);box.setPadding(dp(a,18),dp(a,18),dp(a,18),dp(a,16));box.setBackground(shape(a,0xFFFFFFFF,0xFFE4EAF1,16));
            // Keeps only the text after the first colon, trimmed; for example "Alasan / catatan
            // Admin:  Foto buram" shows "Foto buram".
            box.addView(label(a,"Catatan Admin",14,true,NAVY));TextView note=Correction123.text(a,box,t.substring(t.indexOf(':')+1).trim(),13,false);note.setTextSize(13);note.setTypeface(font(a,false));note.setTextColor(0xFF556579);note.setPadding(0,dp(a,12),0,dp(a,8));note.setLineSpacing(dp(a,4),1f);
            note.setTextIsSelectable(true);note.setMaxLines(5);note.setEllipsize(TextUtils.TruncateAt.END);
            Button expand=new Button(a);expand.setText("Lihat catatan lengkap");expand.setTextSize(12);expand.setTypeface(font(a,true));expand.setTextColor(NAVY);expand.setAllCaps(false);expand.setBackgroundColor(0);expand.setMinHeight(dp(a,44));expand.setPadding(0,0,0,0);expand.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
            // Each click flips the listener's own flag between the full note and the 5-line
            // ellipsized view and swaps the button label to match.
            expand.setOnClickListener(new View.OnClickListener(){boolean full;public void onClick(View view){boolean full=this.full=!this.full;note.setMaxLines(full?Integer.MAX_VALUE:5);note.setEllipsize(full?null:TextUtils.TruncateAt.END);expand.setText(full?"Ringkas catatan":"Lihat catatan lengkap");}});box.addView(expand,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);bp.setMargins(0,dp(a,2),0,dp(a,22));c.addView(box,bp);return note;
        }
        // Body text takes the fixed 13 sp gray style whatever size was requested.
        v=Correction123.text(a,c,t,13,false);v.setTypeface(font(a,false));v.setTextColor(GRAY);v.setTextSize(13);v.setPadding(dp(a,2),dp(a,16),dp(a,2),dp(a,18));v.setLineSpacing(dp(a,4),1f);return v;
    }

    public static Button button(Activity a,LinearLayout root,String t,boolean primary){
        Button b=Correction123.button(a,content(a,root),t,primary);b.setAllCaps(false);b.setTypeface(font(a,true));b.setTextSize(13);b.setTextColor(NAVY);
        // Elevation, the state animator and the tint are cleared so the drawable set below is
        // drawn flat and in its own colors.
        b.setMinHeight(dp(a,54));b.setMinimumHeight(dp(a,54));b.setPadding(dp(a,14),dp(a,12),dp(a,14),dp(a,12));b.setMaxLines(2);b.setElevation(0);b.setStateListAnimator(null);b.setBackgroundTintList(null);
        // Primary buttons get a left-to-right gold gradient; others get a white fill with a light
        // border.
        GradientDrawable fill=primary?new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[]{0xFFF0D58F,GOLD}):shape(a,0xFFFFFFFF,0xFFDDE5EE,13);
        // The radius is set again because the gradient constructor used for primary buttons sets
        // no corner radius.
        fill.setCornerRadius(dp(a,13));
        // With a null mask the ripple is bounded by the fill drawable, so it follows the rounded
        // corners.
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x18142B49),fill,null));
        // The 10 dp bottom margin spaces out buttons stacked in the column.
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);lp.setMargins(0,0,0,dp(a,10));b.setLayoutParams(lp);return b;
    }
}
