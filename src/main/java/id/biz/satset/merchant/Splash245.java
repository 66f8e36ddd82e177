/*
 * Shows the app logo full screen on white for five seconds, then opens MainActivity and finishes.
 * The deadline is fixed once in onCreate, and onResume schedules only the time still left. onPause
 * and onDestroy cancel the pending step, so leaving and returning does not restart the wait. The
 * opened flag keeps the main screen from being started twice.
 */
package id.biz.satset.merchant;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.InputStream;

/** Full-screen logo shown before opening the merchant main screen. */
public final class Splash245 extends Activity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long deadline;
    private boolean opened;
    /**
     * Does nothing if the main screen was already opened or this activity is going away;
     * overridePendingTransition(0, 0) after finish suppresses the exit animation.
     */
    private final Runnable proceed = () -> {
        if (opened || isFinishing() || isDestroyed()) {
            return;
        }
        opened = true;
        Intent intent = new Intent();
        intent.setClassName(this, "id.biz.satset.merchant.MainActivity");
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    };

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setNavigationBarColor(Color.WHITE);
        ImageView logo = new ImageView(this);
        logo.setBackgroundColor(Color.WHITE);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setContentDescription("SatSet Merchant");
        // A missing or unreadable logo asset is ignored, leaving a plain white screen.
        try {
            InputStream stream = getAssets().open("merchant-logo.webp");
            logo.setImageDrawable(Drawable.createFromStream(stream, null));
            stream.close();
        } catch (Exception ignored) {}
        setContentView(logo);
        // elapsedRealtime keeps counting through sleep and is not moved by wall-clock changes.
        deadline = SystemClock.elapsedRealtime() + 5000L;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Example: resuming 2 s after creation posts a 3000 ms delay; resuming 7 s after gives
        // max(0, -2000) = 0, so the main screen opens at once.
        handler.postDelayed(proceed, Math.max(0L,
                deadline - SystemClock.elapsedRealtime()));
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(proceed);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(proceed);
        super.onDestroy();
    }
}
