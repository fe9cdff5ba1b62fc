/*
 * Runs the magnifier camera preview on a SurfaceView and carries out the activity's zoom, freeze,
 * flashlight, focus and photo requests. surfaceCreated opens the camera with id
 * CAMERA_FACING_BACK, rotates its display by 90 degrees and starts the preview. Each
 * surfaceChanged refreshes the preview and caches the Camera.Parameters and zoom ratios that the
 * control methods edit and push back, so those methods need at least one surfaceChanged to have
 * run first. Later size-matching changes load the background bitmap and start a thread that
 * applies held-button zoom steps. Photos are saved as rotated JPEGs under Pictures/Magnifier.
 */
package pl.weldevo.newmagnifier;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

class DetectorSurfaceManager implements SurfaceHolder.Callback {

    private DrawThread drawThread;
    /**
     * Volatile because surfaceDestroyed, on the callback thread, clears it to end DrawThread's
     * loop.
     */
    private volatile boolean threadRunning;
    /**
     * Stays false until the first surfaceChanged pins the surface size; onDestroy resets it so a
     * new surface gets sized again.
     */
    private boolean resized = false;
    private boolean rotated = false;
    /**
     * Static, so a later instance still sees the size chosen by an earlier one until onDestroy
     * sets the width to 0.
     */
    public static int newCanvasWidth;
    public static int newCanvasHeight;
    private Bitmap background;
    private BitmapFactory.Options options;
    private Canvas canvas;
    public DisplayMetrics displayMetrics;
    public Bitmap refresh_button;
    public float refButtonX;
    public float refButtonY;
    public int zoom;
    private long lastFrameTime;
    private float deltaTime;
    private boolean fullscreenFragmentRunning;
    public Camera mCamera;
    private SurfaceHolder mHolder;
    private boolean cameraFreezed;
    private int zoomTwice;
    private OnZoomChangedListener onZoomChangedListener;
    private Camera.Parameters params;
    private boolean flashlightOn;
    /**
     * startZoomingTime, zooming and zoomDirection are written by startZooming and stopZooming and
     * read by DrawThread; zooming is volatile so the loop sees a stop.
     */
    private long startZoomingTime;
    private volatile boolean zooming;
    private int zoomDirection;
    /**
     * Indexed by zoom level; each entry is the ratio times 100, so 100 means 1x.
     */
    private List<Integer> zoomRatios;
    private boolean shutterSoundOn;
    private MainActivity activity;

    public DetectorSurfaceManager(MainActivity activity, Camera camera) {
        mCamera = camera;
        this.activity = activity;
    }

    public List<Integer> getZoomRatios() {
        return zoomRatios;
    }

    /**
     * Worker that, while threadRunning is set, checks the zoom flag under the holder's lock and
     * applies a zoomDirection step at most once per 50 ms.
     */
    class DrawThread extends Thread {

        private final SurfaceHolder surfaceHolder;

        public DrawThread(SurfaceHolder surfaceHolder) {
            this.surfaceHolder = surfaceHolder;
        }

        @Override
        public void run() {

            lastFrameTime = SystemClock.elapsedRealtime();

            while (threadRunning) {
                try {
                    synchronized (surfaceHolder) {
                        if (zooming){
                            // The stamp is reset after each step, so a held button steps just
                            // after 50, 100, 150 ms and so on.
                            if (SystemClock.elapsedRealtime() - startZoomingTime > 50) {
                                setZoom(zoomDirection);
                                startZoomingTime = SystemClock.elapsedRealtime();
                            }
                        }
                    }
                } finally {
                    if (canvas != null) {
                    }
                }
            }
        }
    }

    public void setOnZoomChangedListener(OnZoomChangedListener onZoomChangedListener) {
        this.onZoomChangedListener = onZoomChangedListener;
    }

    public void setFullscreenFragmentRunning(boolean fullscreenFragmentRunning) {
        this.fullscreenFragmentRunning = fullscreenFragmentRunning;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        Resources resources = activity.getResources();
        // Kept for surfaceChanged, which pins the surface to these pixel sizes.
        displayMetrics = resources.getDisplayMetrics();

        holder.setFormat(PixelFormat.RGBA_8888);
        holder.addCallback(this);

        try {
            // Replaces the camera passed to the constructor. If this throws, rotated stays false
            // and the preview is not attached here, so refreshCamera sets the rotation later.
            mCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
            mCamera.setDisplayOrientation(90);
            rotated = true;
        } catch (Exception exception) {
            Log.e("Camera", "Not opened and rotated");
            return;
        }
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException exception) {
            Log.e("Error", "Camera not found");
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mHolder = holder;

        // First call after creation or onDestroy pins the buffer to the display size. Later calls
        // whose width equals that display width start the drawing work.
        if (!resized) {
            try {
                newCanvasWidth = displayMetrics.widthPixels;
                newCanvasHeight = displayMetrics.heightPixels;

                holder.setFixedSize(newCanvasWidth, newCanvasHeight);

                resized = true;
            } catch (Exception e) {
                Log.e("SurfaceView", "Error");
            }
        } else {
            // Potem juz tylko odswiezamy
            if (width == newCanvasWidth) {
                // The background is decoded once and reused across surface changes.
                if (background == null) {
                    prepareBitmaps();
                }
                // Prevents a second DrawThread from starting; surfaceDestroyed clears
                // threadRunning, so a new surface gets a new thread.
                if (!threadRunning) {
                    drawThread = new DrawThread(holder);
                    threadRunning = true;
                    drawThread.start();
                }
            }
        }
        // Runs on every change, including the first, so params and zoomRatios exist before any
        // control method uses them.
        refreshCamera(holder);
    }

    /**
     * A zoomValue of 2 jumps to the first level whose ratio is at least double the current one, or
     * to the top level if none is. Any other value is a relative step, applied only if it stays
     * within 0..size-1. Example: with ratios 100, 150, 200, 300 at level 1, 300 <= 300 first holds
     * at i=3, so the zoom goes to level 3.
     */
    public void setZoom(int zoomValue) {
        if (zoomValue == 2) {
            if (params.isZoomSupported()) {
                for (int i = 0; i < zoomRatios.size(); i++) {
                    if (zoomRatios.get(params.getZoom()) * 2 <= zoomRatios.get(i)) {
                        zoomTwice = i;
                        break;
                    }
                    if (i == zoomRatios.size() - 1) {
                        zoomTwice = i;
                        break;
                    }
                }
                params.setZoom(zoomTwice);
            }
        } else if (params.isZoomSupported() && params.getZoom() + zoomValue > -1 && params.getZoom() + zoomValue < zoomRatios.size()) {
            params.setZoom(params.getZoom() + zoomValue);
        }
        // Always pushes params to the camera, even when zoom is not supported.
        setZoomParams();
    }

    /**
     * Sets an absolute level; setZoomParams brings values above the top level down to it.
     */
    public void setZoomBySwipe(int zoomValue) {
        if (params.isZoomSupported()) {
            params.setZoom(zoomValue);
        }
        setZoomParams();
    }

    /**
     * Toggles the preview: the first call stops it and holds the last frame, and the next call
     * restarts it.
     */
    public void freezePreview() {

        if (!cameraFreezed) {
            mCamera.stopPreview();
            cameraFreezed = true;
        } else {
            cameraFreezed = false;
            mCamera.startPreview();
        }
    }

    public void setZoomParams() {
        // With 31 ratios, a level of 40 becomes 30.
        if (params.getZoom() > zoomRatios.size() - 1) {
            params.setZoom(zoomRatios.size() - 1);
        }
        mCamera.setParameters(params);
        // The listener is only used while the fullscreen flag is set, so it must be assigned
        // before that flag is turned on.
        if (fullscreenFragmentRunning) {
            onZoomChangedListener.setSeekbarProgress(params.getZoom());
        }
    }

    public void startZooming(int zoomDirection) {
        // Stamped now, so DrawThread's first step comes just after 50 ms rather than at once.
        startZoomingTime = SystemClock.elapsedRealtime();
        zooming = true;
        this.zoomDirection = zoomDirection;
    }

    public void stopZooming() {
        zooming = false;
    }

    /**
     * The torch state is tracked in flashlightOn, not read back from the camera, and the camera is
     * only touched on flash-capable devices.
     */
    public void changeFlashlightMode() {
        if (activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            if (!flashlightOn) {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                flashlightOn = true;
            } else {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                flashlightOn = false;
            }
            mCamera.setParameters(params);
        } else {
            Toast.makeText(activity, "Device doesn't have flashlight", Toast.LENGTH_LONG).show();
        }
    }

    public void setAutoFocus() {
        try {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            mCamera.setParameters(params);
        } catch (Exception exception) {
            // A rejected focus mode is only logged.
            Log.e("Error", "Coudn't set focus");
        }
    }

    private void refreshCamera(SurfaceHolder holder) {
        // Without a surface there is nothing to attach to, and params keeps its previous value.
        if (holder.getSurface() == null) {
            return;
        }
        try {
            // Stopped first because parameters and display are reset below; a failure, such as no
            // running preview, is only logged.
            mCamera.stopPreview();
        } catch (Exception exception) {
            Log.e("Error", "Not stopped camera preview");
        }
        try {
            // The cached params are replaced by the camera's current parameters each time.
            params = mCamera.getParameters();
            zoomRatios = params.getZoomRatios();
            mCamera.setParameters(params);
        } catch (Exception exception) {
            Log.e("Error", "Couldn't set parameters");
        }
        try {
            // Covers the case where surfaceCreated threw before setting the orientation.
            if (!rotated) {
                mCamera.setDisplayOrientation(90);
                rotated = true;
            }
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (Exception exception) {
            Log.e("Error", "Couldn't refresh preview");
        }
    }

    public void takePhoto() {
        // Only asks the activity to check write permission; the capture itself is done by
        // savePhoto.
        activity.checkForPermissionsWrite();
    }

    public void savePhoto() {
        // No shutter or raw callbacks are given. mPicture stores the JPEG and restarts the
        // preview, which the camera stops after each capture.
        mCamera.takePicture(null, null, mPicture);
    }

    private static boolean canWriteToExternalStorage(Context context) {
        int res = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return res == PackageManager.PERMISSION_GRANTED;
    }

    Camera.PictureCallback mPicture = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

            // Null when the folder cannot be created, in which case the picture data is dropped.
            File pictureFile = getOutputMediaFile();
            if (pictureFile != null) {
                try (FileOutputStream fos = new FileOutputStream(pictureFile)) {
                    // The raw JPEG bytes are written to the file first so BitmapFactory can decode
                    // them from its path below.
                    fos.write(data);

                    Toast.makeText(activity, "Picture has been saved to " + pictureFile.getPath(), Toast.LENGTH_LONG).show();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = false;
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    options.inDither = true;
                    // Decoded at half width and height in RGB_565, so a 4000x3000 capture becomes
                    // 2000x1500 with 2 bytes per pixel.
                    options.inSampleSize = 2;
                    Bitmap bm = BitmapFactory.decodeFile(pictureFile.getPath(), options);
                    Matrix matrix = new Matrix();
                    // After the -90 degree turn, width and height swap, so 2000x1500 becomes
                    // 1500x2000.
                    matrix.postRotate(-90);
                    Bitmap rotatedBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
                    // The rotated picture replaces the raw capture instead of following it.
                    fos.getChannel().truncate(0);
                    rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);

                    Toast.makeText(activity, "Picture has been saved to " + pictureFile.getPath(), Toast.LENGTH_LONG).show();
                    // Read at each capture, so a sound change in settings applies to the next
                    // photo.
                    shutterSoundOn = AppSettings.getInstance().getSound();
                    if (shutterSoundOn) {
                        MediaPlayer mediaPlayer = MediaPlayer.create(activity, R.raw.shutter);
                        // The player releases itself when the sound ends.
                        mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                        mediaPlayer.start();
                    }

                    fos.flush();
                    fos.close();
                    mCamera.startPreview();
                } catch (FileNotFoundException e) {
                    Log.e("Picture:", "File not found.");
                    mCamera.startPreview();
                } catch (IOException e) {
                    Log.e("Picture:", "Not saved.");
                    // A partly written file is removed when writing fails.
                    pictureFile.delete();
                    mCamera.startPreview();
                }
            }
        }
    };

    private static File getOutputMediaFile() {
        // Names follow IMG_yyyyMMdd_HHmmss.jpg. Two captures in the same second get the same name,
        // and the second write replaces the first file.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Magnifier");
        if (!mediaStorageDir.exists()) {
            // The folder is created on first use; null tells the caller to skip saving.
            if (!mediaStorageDir.mkdirs()) {
                Log.d("ToolBox", "failed to create directory");
                return null;
            }
        }

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile;
        mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");

        return mediaFile;
    }

    private void prepareBitmaps() {

        options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inDither = true;
        options.inSampleSize = 1;

        // The background is decoded without density scaling, and at half resolution on displays
        // narrower than 625 px, for example 540 px wide.
        if (newCanvasWidth < 625)
            options.inSampleSize = 2;

        options.inPreferQualityOverSpeed = true;

        Resources r = activity.getResources();
        background = BitmapFactory.decodeResource(r, R.drawable.background_magnifier, options);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        // we have to tell thread to shut down & wait for it to finish, or else
        // it might touch the Surface after we return and explode
        if (drawThread != null) {
            boolean retry = true;
            threadRunning = false;
            // Interrupts are ignored and the join is retried until the thread has ended.
            while (retry) {
                try {
                    drawThread.join();
                    retry = false;
                } catch (InterruptedException e) {
                }
            }
        }
        // The camera is released here, which is why surfaceCreated opens it again.
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Resets the size state so the next surface is pinned to the display size again and the width
     * check in surfaceChanged starts over.
     */
    public void onDestroy() {
        resized = false;
        newCanvasWidth = 0;
    }
}
