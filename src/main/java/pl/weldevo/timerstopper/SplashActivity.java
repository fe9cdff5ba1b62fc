/*
 * Shows an animated splash screen while the ad manager decides when to open MainActivity. onCreate
 * sets the layout, reads the screen size, decodes ten logo frames plus a background and a text
 * image scaled to that size, and queues every frame change on a main-thread handler. It then hands
 * an intent for the next screen to the ad manager and starts the analytics, Paper storage and ad
 * engines. A static state records the lifecycle step for getState callers. onDestroy cancels
 * queued frames and recycles the frame bitmaps and those still shown in the layout.
 */
package pl.weldevo.timerstopper;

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

    /**
     * Lifecycle steps held in state: STARTED when onCreate begins, LOADED once the animation is
     * queued, STOPPED from onPause on.
     */
    public enum State {
        STARTED, LOADED, STOPPED
    }


    /**
     * Number of logo frames; loadLogos looks up drawables loader_logo1 to loader_logo10, and the
     * animation cycles through indexes 0 to 9.
     */
    private static final int ANIM_FRAMES = 10;
    /**
     * TEXT_DIM_X and LOGO_DIM_X are fractions of screen width: on a 1080-pixel-wide screen the
     * text image is 594 pixels wide and the logo is 356 pixels square.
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
     * Static, so it is shared by every instance and stays readable through getState after this
     * activity is gone; it is null until the first onCreate.
     */
    private static State state;

    public static State getState () {
        return state;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before logoAnimStuff, which looks up loader_bg, loader_weldevo
        // and loader_logo by id.
        setContentView(R.layout.activity_ad_loader);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        state = State.STARTED;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        logoAnimStuff();
        // Set only after the frames are decoded and queued, and before the ad manager is given the
        // next screen.
        state = State.LOADED;
        // The splash never starts MainActivity itself; the ad manager receives the intent and
        // decides whether a full-screen ad comes first.
        StartLoadingStuff();
        AnalyticsTrackers.getInstance(getApplicationContext());
        Paper.init(this);
        WeldevoAdsEngine.initialize(getApplicationContext());
        WeldevoAdsEngine.getInstance().requestMoreApps(200);
    }

    /**
     * Order matters: frames must exist before setUpLayout shows frame 0, and the logo view must be
     * found before frames are posted.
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
        // Pending frame changes are cancelled first, so none of them runs after its bitmap is
        // recycled below.
        handler.removeCallbacksAndMessages(null);

        // recycle loaded bitmaps
        if (logoBitmaps != null) {
            for (Bitmap bitmap: logoBitmaps) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }
        // The background and text bitmaps are not kept in fields, so they are reached and recycled
        // through the image views under loader_root.
        clearMemory((ViewGroup) findViewById(R.id.loader_root));
    }

    /**
     * Decodes in two passes: a bounds-only pass reads the image size, a power-of-two sample size
     * cuts memory on the real decode, and createScaledBitmap resizes to exactly reqWidth by
     * reqHeight. A reqWidth of 0 keeps the aspect ratio: a 500-pixel-high decode with reqHeight
     * 250 gives factor 2, so a 400-pixel width becomes 200.
     */
    private Bitmap getScaledBitmap(int resId, int reqWidth, int reqHeight) {
        Bitmap bitmap;

        BitmapFactory.Options options = new BitmapFactory.Options();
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
     * Returns the largest power of two that still keeps both halved sides above the request. For a
     * 1000 by 1000 image and a 356 by 356 request, 500/1 exceeds 356, so the size doubles to 2;
     * 250 does not, so the result is 2. An image already within the request gets 1.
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
     * Walks the view tree depth first, releasing the bitmap of every ImageView and recursing into
     * nested groups.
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
                // The bitmap is detached before it is recycled, so the view cannot draw a recycled
                // bitmap.
                imageView.setImageBitmap(null);
                if (bmp != null) {
                    bmp.recycle();
                }
            }
        }
    }

    private void loadLogos() {
        int logoWidth = (int) (screenWidth * LOGO_DIM_X);
        // Both sides use the screen width, so each frame is a square one third of the screen wide.
        int logoHeight = (int) (screenWidth * LOGO_DIM_X);

        logoBitmaps = new Bitmap[ANIM_FRAMES];
        for (int i=0; i<ANIM_FRAMES; i++) {
            // Frames are resolved by name at runtime, so the drawables must be named loader_logo1
            // to loader_logo10.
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
        // The height is the width times 193/693, keeping that width-to-height ratio: a 1080-pixel
        // width gives 594 by 165.
        text.setImageBitmap(getScaledBitmap(R.drawable.loader_weldevo,
                (int) (screenWidth * TEXT_DIM_X),
                (int) (screenWidth * TEXT_DIM_X * 193 / 693)));

        // icon animation
        logo = (ImageView) findViewById(R.id.loader_logo);
        params = (RelativeLayout.LayoutParams) logo.getLayoutParams();
        logo.setLayoutParams(params);
        // Frame 0 is shown at once, because the first queued change fires only at 2000 ms.
        logo.setImageBitmap(logoBitmaps[0]);

    }

    /**
     * Queues all 950 frame changes up front, which is 95 runs through the ten frames. Each run
     * starts with a 2000 ms pause and then steps every 100 ms, so the change at i fires at (i/10 +
     * 1) * 2000 + i * 100 ms: i = 0 at 2000, i = 10 at 5000, and the last at 284900.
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
            // handler is created on the main thread, so the runnables run there and may touch the
            // view.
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
