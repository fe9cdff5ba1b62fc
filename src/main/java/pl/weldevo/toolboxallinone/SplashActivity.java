/*
 * Runs the splash screen for the toolbox menu. It draws a scaled background, a text image and a
 * ten-frame logo animation queued on a main-thread handler, then passes an intent for MainActivity
 * to the ad manager, which decides when that screen appears. After starting analytics, Paper
 * storage and the ad engine, onCreate checks for a default magnetic field sensor and stores the
 * result in MainActivity's static flag. A static State tracks the lifecycle for getState callers.
 * onDestroy cancels pending frames and recycles the frame bitmaps and those held by image views.
 */
package pl.weldevo.toolboxallinone;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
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

    /**
     * STARTED is set at the start of onCreate, LOADED after the animation is queued, and STOPPED
     * on every pause.
     */
    public enum State {
        STARTED, LOADED, STOPPED
    }


    /**
     * Ten frames are drawn from drawables loader_logo1 to loader_logo10, and the animation index
     * runs from 0 to 9.
     */
    private static final int ANIM_FRAMES = 10;
    /**
     * These are fractions of screen width: at 1080 pixels the text image is 594 wide and the logo
     * is 356 square.
     */
    private static final double TEXT_DIM_X = 0.55;
    private static final double LOGO_DIM_X = 0.33;
    private Bitmap[] logoBitmaps;
    private ImageView logo;
    // Holds the frame changes, so onDestroy can remove those still queued.
    private final Handler handler = new Handler();
    private int screenWidth;
    private int screenHeight;
    /**
     * Static, so one value is shared across instances and still readable after this activity is
     * destroyed; null before the first onCreate.
     */
    private static State state;

    public static State getState () {
        return state;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before logoAnimStuff, which finds loader_bg, loader_weldevo and
        // loader_logo by id.
        setContentView(R.layout.activity_ad_loader);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        state = State.STARTED;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        logoAnimStuff();
        // Set once the frames are decoded and posted, and before the ad manager receives the next
        // screen's intent.
        state = State.LOADED;
        // The intent for MainActivity goes to the ad manager, which may show a full-screen ad
        // before it; this activity does not start it itself.
        StartLoadingStuff();
        AnalyticsTrackers.getInstance(getApplicationContext());
        Paper.init(this);
        WeldevoAdsEngine.initialize(getApplicationContext());
        WeldevoAdsEngine.getInstance().requestMoreApps(200);


        SensorManager mSensorManager;
        Sensor mSensor;

        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // getDefaultSensor returns null when the device has no magnetic field sensor, and that
        // decides the flag below.
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        // The flag is written both ways, so a value left from an earlier run in the same process
        // is always overwritten.
        if (mSensor == null) {
            MainActivity.setIsMagneticSensorAvailable(false);
        } else {
            MainActivity.setIsMagneticSensorAvailable(true);
        }


    }

    /**
     * Frames are loaded first so that setUpLayout can show frame 0, and the logo view is found
     * before any frame change is posted.
     */
    private void logoAnimStuff () {
        loadLogos();
        setUpLayout();
        startLogoAnimation();
    }

    private void StartLoadingStuff () {

        AdmobManager admobManager = AdmobManager.getInstance(this);

        //Splash Screen
        admobManager.splashScreenOnCreate(getApplicationContext());
        admobManager.waitOrShowFullScreen(
                new Intent(getBaseContext(), MainActivity.class), true, true);


    }


    @Override
    protected void onPause() {
        super.onPause();
        state = State.STOPPED;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Queued frame changes are removed before their bitmaps are recycled, so no runnable
        // touches a recycled bitmap.
        handler.removeCallbacksAndMessages(null);

        // recycle loaded bitmaps
        if (logoBitmaps != null) {
            for (int i = 0; i < logoBitmaps.length; i++) {
                if (logoBitmaps[i] != null && !logoBitmaps[i].isRecycled()) {
                    logoBitmaps[i].recycle();
                    // Clearing the slot leaves no reference to a recycled bitmap in the array.
                    logoBitmaps[i] = null;
                }
            }
        }
        // Image views still hold the background and text bitmaps, which are not kept in fields, so
        // they are released through the view tree.
        clearMemory((ViewGroup) findViewById(R.id.loader_root));
    }

    /**
     * Reads the size first, decodes with a power-of-two sample size, then scales to exactly
     * reqWidth by reqHeight. With reqWidth 0 the width follows the aspect ratio: 500 high decoded
     * for reqHeight 250 gives factor 2, so 400 wide becomes 200.
     */
    private Bitmap getScaledBitmap(int resId, int reqWidth, int reqHeight) {
        Bitmap bitmap;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeResource returns no bitmap and only fills outWidth
        // and outHeight for the sample-size calculation.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;

        bitmap = BitmapFactory.decodeResource(getResources(), resId, options);

        int actualHeight = bitmap.getHeight();
        double factor = actualHeight / (double) reqHeight;
        if (reqWidth == 0) {
            reqWidth = (int) (bitmap.getWidth() / factor);
        }

        return Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, true);
    }

    /**
     * Doubles the sample size while both halved sides still exceed the request. A 1000 by 1000
     * image for a 356 by 356 request gives 2 (500 exceeds 356, 250 does not); an image already
     * within the request gets 1.
     */
    private int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Recurses depth first through nested groups and releases the bitmap of each ImageView it
     * meets.
     */
    private void clearMemory(ViewGroup viewGroup) {
        View child;
        for (int i=0; i<viewGroup.getChildCount(); i++) {
            child = viewGroup.getChildAt(i);

            if (child instanceof ImageView) {
                releaseBitmap((ImageView) child);
            }

            if (child instanceof ViewGroup) {
                clearMemory((ViewGroup) child);
            }
        }
    }

    private void releaseBitmap(ImageView imageView) {
        if (imageView != null) { // in case already recycled = null;
            BitmapDrawable bd = (BitmapDrawable) imageView.getDrawable();
            if (bd != null) {
                Bitmap bmp = bd.getBitmap();
                // The view drops its bitmap before the bitmap is recycled, so it never draws a
                // recycled bitmap.
                imageView.setImageBitmap(null);
                if (bmp != null) {
                    bmp.recycle();
                }
            }
        }
    }

    private void loadLogos() {
        int logoWidth = (int) (screenWidth * LOGO_DIM_X);
        // The height also uses screen width, so each logo frame is square.
        int logoHeight = (int) (screenWidth * LOGO_DIM_X);

        logoBitmaps = new Bitmap[ANIM_FRAMES];
        for (int i=0; i<ANIM_FRAMES; i++) {
            int resId = getResources().getIdentifier("loader_logo" + (i + 1), "drawable", getPackageName());
            logoBitmaps[i] = getScaledBitmap(resId, logoWidth, logoHeight);
        }
    }

    private void setUpLayout() {
        // background
        ImageView bg = (ImageView) findViewById(R.id.loader_bg);
        bg.setImageBitmap(getScaledBitmap(R.drawable.loader_bg_portrait, screenWidth, screenHeight));

        // logo
        ImageView text = (ImageView) findViewById(R.id.loader_weldevo);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) text.getLayoutParams();
        text.setLayoutParams(params);
        // The height is the width scaled by 193/693 to keep that ratio: 1080 pixels wide gives 594
        // by 165.
        text.setImageBitmap(getScaledBitmap(R.drawable.loader_weldevo,
                (int) (screenWidth * TEXT_DIM_X),
                (int) (screenWidth * TEXT_DIM_X * 193 / 693)));

        // icon animation
        logo = (ImageView) findViewById(R.id.loader_logo);
        params = (RelativeLayout.LayoutParams) logo.getLayoutParams();
        logo.setLayoutParams(params);
        // The first frame shows immediately; the first posted change runs only after the 2000 ms
        // opening pause.
        logo.setImageBitmap(logoBitmaps[0]);

    }

    /**
     * Posts 950 changes in advance, 95 cycles of ten frames. Each cycle adds a 2000 ms pause, then
     * steps 100 ms per frame, so change i runs at (i/10 + 1) * 2000 + i * 100 ms, from 2000 for i
     * = 0 up to 284900 for i = 949.
     */
    private void startLogoAnimation() {
        int time = 0;
        final int ANIM_PAUSE = 2000;
        final int ANIM_FREQ = 100;
        int j;

        for (int i=0; i < 950; i++) {
            j = i % ANIM_FRAMES;
            if (j == 0) {
                time += ANIM_PAUSE;
            }
            final int index = j;
            // handler belongs to the main thread, so each runnable may update the view.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    logo.setImageBitmap(logoBitmaps[index]);
                }
            };
            handler.postDelayed(runnable, time);
            time += ANIM_FREQ;
        }
    }


}
