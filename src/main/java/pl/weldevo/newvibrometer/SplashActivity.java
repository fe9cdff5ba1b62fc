/*
 * Shows a splash screen while ads load. onCreate reads the screen size, then decodes and scales
 * the background, the brand image and ten logo frames, and queues timed frame swaps on the UI
 * handler. It then hands a MainActivity intent to the ad manager and initializes analytics, Paper
 * storage and the ads engine. Frame swaps run through timerHandler and read logoBitmaps, so
 * onDestroy cancels them before recycling those bitmaps and every ImageView bitmap under the root
 * layout. A static state records STARTED and LOADED during onCreate and STOPPED on pause, for
 * other code to query through getState.
 */
package pl.weldevo.newvibrometer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import io.paperdb.Paper;

import pl.weldevo.netigenads.AdmobManager;
import pl.weldevo.netigenads.AnalyticsTrackers;
import pl.weldevo.netigenads.WeldevoAdsEngine;

public class SplashActivity extends Activity {

    public enum State {STARTED, LOADED, STOPPED}

    /**
     * Static, so it outlives the instance; it is null until the first onCreate and stays STOPPED
     * after a pause until onCreate runs again.
     */
    private static State state;

    public static State getState() {
        return state;
    }

    private final static int ANIM_FRAMES = 10;
    /**
     * Fractions of the screen width: each logo frame is a square LOGO_DIM_X times the width, and
     * the brand image is TEXT_DIM_X times the width wide.
     */
    private final static double LOGO_DIM_X = 0.33;
    private final static double TEXT_DIM_X = 0.55;

    private int screenWidth;
    private int screenHeight;
    private ImageView logo;
    // Holds the frame changes, so onDestroy can remove those still queued.
    private final Handler timerHandler = new Handler();
    private Bitmap[] logoBitmaps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_loader);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        state = State.STARTED;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        // The screen size must be read before logoAnimStuff, since every scaled size is derived
        // from it.
        screenHeight = dm.heightPixels;

        logoAnimStuff();
        state = State.LOADED;
        StartLoadingStuff();

        AnalyticsTrackers.getInstance(getApplicationContext());
        Paper.init(this);
        WeldevoAdsEngine.initialize(getApplicationContext());
        WeldevoAdsEngine.getInstance().requestMoreApps(200);
    }

    private void logoAnimStuff() {
        loadLogos();
        setUpLayout();
        // start animation
        startLogoAnimation();
    }

    private void StartLoadingStuff() {
        AdmobManager admobManager = AdmobManager.getInstance(this);
        admobManager.splashScreenOnCreate(getApplicationContext());
        admobManager.waitOrShowFullScreen(new Intent(getBaseContext(), MainActivity.class), true, true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        state = State.STOPPED;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelled first so no queued frame swap can hand a recycled bitmap to the logo view.
        timerHandler.removeCallbacksAndMessages(null);
        // clear memory
        if (logoBitmaps != null)
            for (Bitmap b : logoBitmaps)
                if (b != null && !b.isRecycled()) b.recycle();
        clearMemory((ViewGroup) findViewById(R.id.loader_root));
    }

    /**
     * Decodes in two passes: the first reads only the bounds to pick a power-of-two sample size,
     * the second decodes the reduced image, which is then scaled to exactly w by h. With w of 0
     * the width keeps the decoded aspect ratio, so a 400x200 decode with h 100 gives s 2 and width
     * 200.
     */
    private Bitmap getScaledBitmap(int id, int w, int h) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(this.getResources(), id, options);
        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, w, h);
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        Bitmap bm = BitmapFactory.decodeResource(this.getResources(), id, options);
        // final dimensions
        double s = bm.getHeight() / (double) h;
        int dim_w = (w == 0) ? (int) (bm.getWidth() / s) : w;
        // scaled bitmap
        return Bitmap.createScaledBitmap(bm, dim_w, h, true);
    }

    /**
     * Doubles the sample size while half the raw height and half the raw width, each divided by
     * it, both stay above the request. A 1000x1000 image asked for 356x356 gives 500 > 356, so 2,
     * then 250 stops the loop and 2 is returned; images already within the request keep 1.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth)
            for (int h2 = height / 2, w2 = width / 2; h2 / inSampleSize > reqHeight && w2 / inSampleSize > reqWidth; inSampleSize *= 2) ;

        return inSampleSize;
    }

    /**
     * Recursively visits every descendant and releases the bitmap of each ImageView found.
     */
    private void clearMemory(ViewGroup rootView) {
        for (int i = 0; i < rootView.getChildCount(); i++) {
            View child = rootView.getChildAt(i);
            if (child instanceof ImageView)
                releaseBitmap((ImageView) child);
            if (child instanceof ViewGroup)
                clearMemory((ViewGroup) child);
        }
    }

    private void releaseBitmap(ImageView iv) {
        if (iv != null) {
            // The cast expects each ImageView here to hold a BitmapDrawable or nothing.
            BitmapDrawable bd = (BitmapDrawable) iv.getDrawable();
            if (bd != null) {
                Bitmap bm = bd.getBitmap();
                // The view is cleared before recycling so it no longer draws the bitmap.
                iv.setImageBitmap(null);
                if (bm != null) bm.recycle();
            }
        }
    }

    private void loadLogos() {
        logoBitmaps = new Bitmap[ANIM_FRAMES];

        for (int i = 0; i < ANIM_FRAMES; i++) {
            // Frames are resolved by name, loader_logo1 to loader_logo10, and each is scaled to a
            // square a third of the screen width, 356 px on a 1080 px screen.
            int logo_id = this.getResources().getIdentifier("loader_logo" + (i + 1), "drawable", this.getPackageName());
            logoBitmaps[i] = getScaledBitmap(logo_id, (int) (screenWidth * LOGO_DIM_X), (int) (screenWidth * LOGO_DIM_X));
        }
    }

    private void setUpLayout() {
        // background
        ImageView bg = (ImageView) findViewById(R.id.loader_bg);
        bg.setImageBitmap(getScaledBitmap(R.drawable.loader_bg_portrait, screenWidth, screenHeight));
        // weldevo logo
        ImageView weldevo = (ImageView) findViewById(R.id.loader_weldevo);
        RelativeLayout.LayoutParams lpWeldevo = (RelativeLayout.LayoutParams) weldevo.getLayoutParams();
        weldevo.setLayoutParams(lpWeldevo);
        // Height follows the 193/693 ratio of the width: on a 1080 px screen the image is 594 by
        // 165 px.
        weldevo.setImageBitmap(getScaledBitmap(R.drawable.loader_weldevo, (int) (screenWidth * TEXT_DIM_X), (int) (screenWidth * TEXT_DIM_X * 193 / 693.0)));
        // app logo
        logo = (ImageView) findViewById(R.id.loader_logo);
        RelativeLayout.LayoutParams lpLogo = (RelativeLayout.LayoutParams) logo.getLayoutParams();
        logo.setLayoutParams(lpLogo);
        // starting logo
        logo.setImageBitmap(logoBitmaps[0]);
    }

    /**
     * Queues 950 swaps up front, 95 cycles of 10 frames. Each cycle waits 2000 ms and then steps
     * frames 100 ms apart, so the first cycle shows frames at 2000 to 2900 ms, the next starts at
     * 5000 ms, and the last frame lands at 284900 ms.
     */
    private void startLogoAnimation() {
        final int ANIM_FREQ = 100; // in ms
        final int ANIM_PAUSE = 2000; // in ms
        int total_delay = 0;
        for (int i = 0; i < ANIM_FRAMES * 95; i++) {
            final int frame = i % ANIM_FRAMES;
            if (frame == 0) total_delay += ANIM_PAUSE;
            // timerHandler is bound to the UI thread's looper, so the runnables can touch the view.
            Runnable timerRunnable = new Runnable() {
                @Override
                public void run() {
                    logo.setImageBitmap(logoBitmaps[frame]);
                }
            };
            timerHandler.postDelayed(timerRunnable, total_delay);
            total_delay += ANIM_FREQ;
        }
    }
}
