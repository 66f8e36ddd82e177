/*
 * Lets a merchant keep one packing photo per order in app-private storage. onCreate checks that
 * the intent's uid equals Features285.uid() and that an order is present, then names the photo
 * file after a SHA-256 hash of uid and order; any failure shows a toast and closes the screen.
 * Picking opens the system chooser, and onActivityResult decodes and downscales the image on a
 * background thread, writes a temporary file and renames it over the target. It then returns to
 * the UI thread to redraw the preview or show the error.
 */
package id.biz.satset.merchant;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class Evidence285 extends Activity {
    /**
     * file is set in onCreate before any other method uses it; saving is read and written only on
     * the UI thread.
     */
    File file; TextView note; ImageView preview; Button pick; boolean saving;

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        try {
            String uid = Features285.uid();
            if (!uid.equals(getIntent().getStringExtra("uid"))) throw new Exception();
            final String order = getIntent().getStringExtra("order");
            if (order == null || order.isEmpty()) throw new Exception();
            // The same uid and order always give the same 64-character hex name, so a new pick
            // replaces the order's earlier photo.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((uid + "\n" + order).getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder(); for (byte x : hash) hex.append(String.format("%02x", x & 255));
            File dir = new File(getFilesDir(), "packing285");
            if (!dir.exists() && !dir.mkdirs()) throw new Exception();
            file = new File(dir, hex + ".jpg");

            LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(24,24,24,24);
            ScrollView scroll = new ScrollView(this); scroll.addView(root); setContentView(scroll);
            TextView title = new TextView(this); title.setText("Foto bukti pengemasan\n#" + order); title.setTextSize(20); root.addView(title);
            note = new TextView(this); root.addView(note);
            preview = new ImageView(this); preview.setAdjustViewBounds(true); root.addView(preview);
            pick = new Button(this); pick.setText("Pilih / ganti foto kemasan"); root.addView(pick);
            pick.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // Request code 285 must match the check in onActivityResult, or the picked image
                // is ignored.
                try { startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), "Pilih foto kemasan"), 285); }
                catch (Exception ex) { note.setText("Galeri tidak tersedia."); }
            }});
            Button back = new Button(this); back.setText("Kembali"); back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); }}); root.addView(back);
            // Runs only after note and preview exist, because render writes to both.
            render();
        } catch (Exception ex) { Toast.makeText(this, "Bukti foto belum dapat dibuka", Toast.LENGTH_SHORT).show(); finish(); }
    }
    void render() {
        if (file.exists()) {
            Bitmap bm = BitmapFactory.decodeFile(file.toString()); preview.setImageBitmap(bm);
            // The timestamp is the file's modification time, which is when the last save finished.
            note.setText("Tersimpan di perangkat ini · " + DateFormat.format("dd/MM/yyyy HH:mm", file.lastModified()) + "\nBukti ini belum diunggah ke server. Data dapat hilang saat aplikasi dihapus.");
        } else note.setText("Simpan satu foto kemasan untuk pesanan ini. Foto disimpan privat di perangkat Merchant, belum diunggah ke server.");
    }
    /**
     * The saving flag and the disabled button stop a second pick from starting an overlapping
     * save.
     */
    @Override protected void onActivityResult(int code,int result,Intent data){super.onActivityResult(code,result,data);if(code!=285||result!=RESULT_OK||data==null||data.getData()==null||saving)return;final Uri uri=data.getData();saving=true;pick.setEnabled(false);note.setText("Menyimpan foto…");
        // The temporary file sits beside the target, so the final rename stays within one
        // directory.
        new Thread(new Runnable() { public void run() { Bitmap bitmap=null;File temporary=new File(file+".tmp");String message=null;try {
            // The first pass reads only the image dimensions; the stream is opened again below
            // because decoding uses it up.
            BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;InputStream input=getContentResolver().openInputStream(uri);try{BitmapFactory.decodeStream(input,null,bounds);}finally{input.close();}
            // Doubles the sample size until both sides are at most 1600 px; for example 4000x3000
            // goes to 2000x1500, still too large, then 1000x750 at size 4.
            if(bounds.outWidth<=0||bounds.outHeight<=0)throw new Exception("Foto tidak valid");BitmapFactory.Options opt=new BitmapFactory.Options();opt.inSampleSize=1;while(bounds.outWidth/opt.inSampleSize>1600||bounds.outHeight/opt.inSampleSize>1600)opt.inSampleSize*=2;input=getContentResolver().openInputStream(uri);try{bitmap=BitmapFactory.decodeStream(input,null,opt);}finally{input.close();}
            // The file is synced before the rename, so the target is replaced only by a fully
            // written JPEG at quality 85.
            if(bitmap==null)throw new Exception("Foto tidak dapat dibaca");FileOutputStream output=new FileOutputStream(temporary);try{if(!bitmap.compress(Bitmap.CompressFormat.JPEG,85,output))throw new Exception();output.getFD().sync();}finally{output.close();}if(!temporary.renameTo(file))throw new Exception("Foto belum tersimpan");
        } catch(OutOfMemoryError e){message="Foto terlalu besar. Pilih foto yang lebih kecil.";}catch(Exception e){message="Foto belum tersimpan. Coba foto lain.";} finally {if(bitmap!=null)bitmap.recycle();temporary.delete();}
        // Both outcomes clear the saving flag and re-enable the button, so another pick is
        // possible after an error.
        final String error=message;runOnUiThread(new Runnable(){public void run(){saving=false;pick.setEnabled(true);if(error==null)render();else note.setText(error);}});
    }}).start();
    }
}
