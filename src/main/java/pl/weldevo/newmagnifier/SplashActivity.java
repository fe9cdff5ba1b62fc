/*
 * Shows the splash screen: a scaled background, a text image and a looping logo animation of ten
 * frames driven by delayed posts on a UI-thread Handler. It also asks for the camera permission.
 * Once the permission is granted, loading goes to the ad manager, which is given an intent for
 * MainActivity; on denial a toast is shown and the activity finishes. A static State records the
 * lifecycle: STARTED and then LOADED in onCreate, and STOPPED on pause. onDestroy cancels pending
 * frames and recycles the bitmaps it created.
 */
package pl.weldevo.newmagnifier;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import io.paperdb.Paper;

import pl.weldevo.netigenads.AdmobManager;
import pl.weldevo.netigenads.AnalyticsTrackers;
import pl.weldevo.netigenads.WeldevoAdsEngine;

public class SplashActivity extends Activity
{
    /**
     * ANIM_FREQ is the delay in ms between frames, ANIM_PAUSE the extra ms added before each
     * cycle, and ANIM_FRAMES the number of frames in a cycle.
     */
    private static final int ANIM_FREQ = 100;
    private static final int ANIM_PAUSE = 2000;
    private static final int ANIM_FRAMES = 10;
    /**
     * Fractions of the screen width: LOGO_DIM_X sizes the square logo frames, e.g. 1080 gives 356
     * px, and TEXT_DIM_X sizes the text image's width, e.g. 594 px.
     */
    private static final double LOGO_DIM_X = 0.33;
    private static final double TEXT_DIM_X = 0.55;
    /**
     * Static, so getState reports the last value set by any instance and keeps it after that
     * instance is gone.
     */
    private static State state;
    private int screenWidth;
    private int screenHeight;
    private Bitmap [] logoBitmaps;
    private ImageView logo;
    // Holds the frame changes, so onDestroy can remove those still queued.
    private final Handler handler = new Handler();
    private boolean cameraPermissionGranted;

    public static State getState()
    {
        return state;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_loader);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        state = State.STARTED;

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        // The animation is set up before the permission check, so the logo keeps playing while the
        // permission dialog is open.
        logoAnimStuff();
        state = State.LOADED;
        // Either starts loading at once or waits for onRequestPermissionsResult, which the request
        // below triggers with request code 0.
        checkForPermissions();
        AnalyticsTrackers.getInstance(getApplicationContext());
        Paper.init(this);
        WeldevoAdsEngine.initialize(getApplicationContext());
        WeldevoAdsEngine.getInstance().requestMoreApps(200);
    }

    private void checkForPermissions()
    {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            String[] perm = new String[]{Manifest.permission.CAMERA};
            ActivityCompat.requestPermissions(this, perm, 0);
        }
        else
        {
            cameraPermissionGranted = true;
            StartLoadingStuff();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Only the first result is read, and an empty array, as from an interrupted request,
        // counts as a denial and finishes the activity.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            cameraPermissionGranted = true;
            StartLoadingStuff();
        }
        else
        {
            Toast.makeText(this, "This app won't work without Camera permission", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void logoAnimStuff()
    {
        loadLogos();
        setUpLayout();
        startLogoAnimation();

    }

    private void StartLoadingStuff()
    {
        AdmobManager adm = AdmobManager.getInstance(this);
        adm.splashScreenOnCreate(getApplicationContext());
        // The MainActivity intent is handed to the ad manager, which starts it from there.
        adm.waitOrShowFullScreen(new Intent(getBaseContext(), MainActivity.class), true, true);
    }

    @Override
    protected void onPause(){
        super.onPause();
        state = State.STOPPED;
    }

    @Override protected void onDestroy(){
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        // Frames are recycled only after the pending runnables are removed, so no queued frame
        // change can set a recycled bitmap.
        if(logoBitmaps != null) for(Bitmap b : logoBitmaps) if (b != null && !b.isRecycled()) b.recycle();
        clearMemory((ViewGroup) findViewById(R.id.loader_root));
    }

    /**
     * Sets Bitmap options for scaling purposes
     * @param x_dim x dimension
     * @param y_dim y dimension
     * @return scaled bitmap
     */
    private Bitmap getScaledBitmap(int resourceId, int x_dim, int y_dim) {
        // Decodes in two passes: first only the bounds, to choose a power-of-two sample size, then
        // the sampled pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), resourceId, options);
        options.inSampleSize = calculateInSampleSize(options, x_dim, y_dim);
        options.inJustDecodeBounds = false;
        Bitmap scaledBitmap = BitmapFactory.decodeResource(getResources(), resourceId, options);

        //finally, create bitmap with dimensions described in parameters
        int heightRaw = scaledBitmap.getHeight();
        // The final scale is exact. When x_dim is 0, the width keeps the aspect ratio: e.g. a
        // 400x300 sampled image with y_dim 150 gives a coefficient of 2 and a width of 200.
        double coefficient = (double) heightRaw / (double) y_dim;
        Bitmap result;
        if (x_dim == 0) { //resize values for y_dim
            x_dim = (int) ((double) scaledBitmap.getWidth() / coefficient);
        }
        //create scaled bitmap
        result = Bitmap.createScaledBitmap(scaledBitmap, x_dim, y_dim, true);
        return result;
    }
    /**
     * configuring options to scale down the bitmap
     * @param options
     * @param reqWidth
     * @param reqHeight
     * @return inSampleSize as power of two
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Worked example: 2000x2000 with a 500x500 request gives halves of 1000; 1000 > 500
        // doubles the size to 2, then 500 is not > 500, so 2 is returned and the decode is
        // 1000x1000.
        if (height > reqHeight || width > reqWidth)
        {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth)
            {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Clears all images in ViewGroup and its children.
     */
    private void clearMemory(ViewGroup root){
        // Walks the tree depth first. An ImageView child has its bitmap released, and any
        // ViewGroup child is searched recursively.
        int childcount = root.getChildCount();
        for(int i=0; i<childcount; i++) {
            View v = root.getChildAt(i);
            if(v instanceof ImageView) {
                releaseBitmap((ImageView) v);
            }
            if(v instanceof ViewGroup) {
                clearMemory((ViewGroup) v);
            }
        }
    }

    /**
     * Clears all images in ImageView.
     */
    private void releaseBitmap(ImageView imageView) {
        if (imageView != null) {
            // Expects the drawable to be a BitmapDrawable; any other drawable type makes this cast
            // throw.
            BitmapDrawable bm =(BitmapDrawable) imageView.getDrawable();
            if (bm != null) {
                Bitmap bitmap = bm.getBitmap();
                // The view is detached from the bitmap before recycling, so it does not try to
                // draw recycled pixels.
                imageView.setImageBitmap(null);
                if (bitmap != null)
                    bitmap.recycle();
            }
        }
    }

    /**
     * Loads all logo animation bitmaps into the array
     */
    private void loadLogos()
    {
        logoBitmaps = new Bitmap [ANIM_FRAMES];
        for(int i=0; i<ANIM_FRAMES; i++){
            // Frames are looked up by name, loader_logo1 through loader_logo10, so index 0 holds
            // loader_logo1.
            int id = getResources().getIdentifier("loader_logo"+(i+1), "drawable", getPackageName());
            logoBitmaps[i] = getScaledBitmap(id,(int)(screenWidth*LOGO_DIM_X),(int)(screenWidth*LOGO_DIM_X));
        }
    }

    /**
     * Adjust each element of screen to exact view dimensions
     */
    private void setUpLayout(){
        //loader bg setup
        ImageView bg = (ImageView) findViewById(R.id.loader_bg);
        Bitmap bgBmp = getScaledBitmap(R.drawable.loader_bg_portrait,screenWidth,screenHeight);
        bg.setImageBitmap(bgBmp);

        //loader weldevo setup
        ImageView weldevo = (ImageView) findViewById(R.id.loader_weldevo);
        RelativeLayout.LayoutParams weldevoLp = (RelativeLayout.LayoutParams) weldevo.getLayoutParams();
        weldevo.setLayoutParams(weldevoLp);
        Bitmap weldevoBmp = getScaledBitmap(R.drawable.loader_weldevo,(int)(screenWidth*TEXT_DIM_X), (int)(screenWidth*TEXT_DIM_X*193./693.));
        weldevo.setImageBitmap(weldevoBmp);

        //loader logo setup
        logo = (ImageView) findViewById(R.id.loader_logo);
        RelativeLayout.LayoutParams logoLp = (RelativeLayout.LayoutParams) logo.getLayoutParams();
        logo.setLayoutParams(logoLp);
        // The logo starts on frame 0 until the first posted frame change runs.
        logo.setImageBitmap(logoBitmaps[0]);
    }

    /**
     * Creates animation loop; animation frames can be set in lines containing ANIM_
     */
    private void startLogoAnimation(){

        // 950 posts make 95 cycles. Traced: the first cycle shows frames at 2000, 2100 … 2900 ms,
        // and the next starts at 5000 ms. The last frame of each cycle is held for 2100 ms, and
        // the final post lands at 284900 ms.
        int time=0;
        for(int i=0; i<950; i++){
            final int j=i%ANIM_FRAMES;
            if(j==0) time += ANIM_PAUSE;
            // handler is created on the UI thread, so every runnable runs there and can touch the
            // logo view.
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    logo.setImageBitmap(logoBitmaps[j]);
                }
            };
            handler.postDelayed(r, time);
            time+=ANIM_FREQ;
        }
    }
    /**
     * Progress of the splash screen, as read through getState.
     */
    public enum State
    {
        STARTED,
        LOADED,
        STOPPED
    }
}
