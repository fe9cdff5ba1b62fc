/*
 * Robolectric tests drive the magnifier's MainActivity. setUp resets the shared singletons,
 * configures camera 0's parameters, turns on the flash feature, adds an accelerometer and brings
 * the activity up. Each test answers permission requests with answer and creates the preview
 * surface with startPreview. It then clicks, touches or turns the device, checking camera
 * parameters, views, toasts, saved files and sounds. Zoom stepping runs off the main thread, so
 * step moves the shadow clock and polls in real time, and the After method destroys the surface so
 * that work started on it ends before the next test.
 */
package pl.weldevo.newmagnifier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static android.Manifest.permission.*;
import static android.hardware.Camera.Parameters.*;
import static android.view.MotionEvent.*;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.*;
import android.hardware.Camera;
import android.os.*;
import android.support.v4.app.Fragment;
import android.view.*;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class MagnifierTest {
    /**
     * answer compares results by reference, so callers must pass these two arrays themselves for a
     * grant to be recorded.
     */
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED};
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED};

    /** The device's camera: it stops the preview and hands its JPEG callback a real JPEG. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        @RealObject private Camera real;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Stopping the preview, as a real capture does, lets the photo test check that the app
            // starts it again afterwards.
            real.stopPreview();
            // A 40 by 30 image, which the photo test expects to be saved as 15 by 20.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), real);
        }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Camera.Parameters params; // camera 0's parameters, shared by every Camera.open(0)
    private SurfaceHolder holder;
    private Surface surface;
    private final List<SurfaceHolder.Callback> callbacks = new ArrayList<>();
    /**
     * Filled only when the code under test calls setFixedSize on the holder. startPreview reads it
     * after the first surfaceChanged, so that call must have happened by then.
     */
    private int[] fixedSize;

    @Before
    public void setUp() {
        // Clears the settings singleton so that changes such as turning the sound off don't carry
        // into the next test.
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
        BlinkManager blink = BlinkManager.getInstance(); // outlives the last test's looper and its tick
        // Back to alpha 0 and rising, the start from which glowButtonsFadeOneStepATick counts its
        // 0.025 steps.
        ReflectionHelpers.setField(blink, "running", false);
        ReflectionHelpers.setField(blink, "currentAlpha", 0f);
        ReflectionHelpers.setField(blink, "direction", 1f);
        Camera camera = Camera.open(0);
        params = camera.getParameters();
        params.set("zoom-supported", "true");
        // Ratios are in hundredths; max-zoom 3 is the index of the last ratio, 300.
        params.set("zoom-ratios", "100,150,200,300");
        params.set("max-zoom", "3");
        params.setZoom(0);
        params.setFocusMode(FOCUS_MODE_AUTO);
        params.setFlashMode(FLASH_MODE_OFF);
        camera.setParameters(params);
        // Released so the activity can open the camera itself.
        camera.release();
        Context app = RuntimeEnvironment.getApplication();
        // With the flash feature the sun button can switch the torch; the fullscreen test removes
        // it to reach the no-flashlight toast.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // The accelerometer that turnDevice sends its readings through.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // setup runs the activity through create, start and resume, so the camera permission
        // request that tests answer first has already been made.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stopDrawThread() {
        // Runs surfaceDestroyed on every callback that startPreview collected, so work started on
        // the surface ends before the next test. Tests without a preview have an empty list and a
        // null surface.
        for (SurfaceHolder.Callback callback : callbacks) callback.surfaceDestroyed(holder);
        if (surface != null) surface.release();
    }

    private void answer(String permission, int[] result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Fails unless the last request asked for exactly this one permission.
        assertArrayEquals(new String[]{permission}, request.requestedPermissions);
        // The result callback alone doesn't change what checkSelfPermission reports, so a grant is
        // also recorded on the application.
        if (result == GRANTED) shadowOf(activity.getApplication()).grantPermissions(permission);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, result);
        // Runs whatever the result posted to the main looper before the test goes on.
        idle();
    }

    /** Grants the camera, then the system creates the preview surface and sizes it as asked. */
    private void startPreview() {
        answer(CAMERA, GRANTED);
        MySurfaceView view = view(R.id.surfaceView);
        surface = new Surface(new SurfaceTexture(false));
        // The test's own holder replaces the view's fake one, giving the code a real surface and
        // recording the size it asks for.
        holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override public Surface getSurface() { return surface; }
            @Override public void setFixedSize(int width, int height) { fixedSize = new int[]{width, height}; }
        };
        callbacks.addAll(shadowOf(view).getFakeSurfaceHolder().getCallbacks());
        for (SurfaceHolder.Callback callback : callbacks) {
            callback.surfaceCreated(holder);
            // First the view's current size, then the size asked for with setFixedSize, as the
            // system reports after resizing a surface.
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, fixedSize[0], fixedSize[1]);
        }
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private Camera camera() {
        return ((MySurfaceView) view(R.id.surfaceView)).detectorManager.getDetectorSurfaceManager().mCamera;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View view, int action) {
        // Down time 0, at position (1, 1), with no meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 1, 1, 0));
    }

    /** Moves the clock the DrawThread reads by 60 ms and waits (bounded) for it to reach the zoom. */
    private void step(int expected) throws InterruptedException {
        ShadowSystemClock.advanceBy(Duration.ofMillis(60));
        // The zoom changes on another thread, so this waits up to 500 times 10 ms, about 5 s,
        // before the assertion fails.
        for (int i = 0; i < 500 && params.getZoom() != expected; i++) Thread.sleep(10);
        assertEquals(expected, params.getZoom());
    }

    private void turnDevice(float x, float y) {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{x, y, 0}).setTimestamp(1).build());
    }

    private static int rule(View view, int verb) {
        return ((RelativeLayout.LayoutParams) view.getLayoutParams()).getRule(verb);
    }

    private File[] photos() {
        // listFiles gives null when the Magnifier folder doesn't exist, which the refused-storage
        // check relies on.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Magnifier").listFiles();
    }

    @Test
    public void grantedCameraShowsPreviewAndPanel() {
        startPreview();

        ShadowCamera camera = shadowOf(camera());
        assertTrue(camera.isPreviewing());
        assertSame(holder, camera.getPreviewDisplay());
        assertTrue(shown() instanceof MainFragment);
        assertTrue(view(R.id.plsButton).isShown());
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp-xxhdpi")
    public void panelFillsScreensTallerThanSixteenByNine() {
        startPreview();

        assertTrue(view(R.id.plsButton).isShown());
        ImageView background = view(R.id.backgroundImageView);
        // 800 dp less the 50 dp menu and the 90 dp banner, at 3 px a dp; 16:9 would be 1920
        assertEquals(1980, ((BitmapDrawable) background.getDrawable()).getBitmap().getHeight());
    }

    @Test
    public void glowButtonsFadeOneStepATick() {
        ImageView glow = ((GlowButton) view(R.id.more_button)).getGlowImage();
        Duration tick = Duration.ofMillis(BlinkManager.getBlinkRefreshMs());
        controller.windowFocusChanged(true); // the three glow buttons register before the first tick

        shadowOf(Looper.getMainLooper()).idleFor(tick);
        // Starting from alpha 0 and rising, each tick adds 0.025.
        assertEquals(0.025f, glow.getAlpha(), 1e-6f);
        shadowOf(Looper.getMainLooper()).idleFor(tick);
        assertEquals(0.05f, glow.getAlpha(), 1e-6f);
    }

    @Test
    public void refusedCameraClosesWithToast() {
        answer(CAMERA, DENIED);

        assertEquals("This app won't work without Camera permission", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy(); // the system ends the finishing activity
    }

    @Test
    public void holdingPlusOrMinusStepsZoomUntilReleasedAndTwoXDoubles() throws Exception {
        startPreview();
        View plus = view(R.id.plsButton);
        View minus = view(R.id.minButton);

        click(R.id.twoButton);
        assertEquals(2, params.getZoom()); // 200 is the first ratio at least double 100

        touch(minus, ACTION_DOWN);
        // Holding minus steps the zoom from 2 to 1 to 0, one ratio per 60 ms of clock.
        step(1);
        step(0);
        ShadowSystemClock.advanceBy(Duration.ofMillis(60)); // still held at the lowest ratio
        // Real time for the stepping thread to act on the moved clock before minus is released.
        Thread.sleep(100);
        touch(minus, ACTION_UP);
        touch(plus, ACTION_DOWN);
        step(1); // would be 0 had the zoom gone below the first ratio
        step(2);
        touch(plus, ACTION_UP);
        Thread.sleep(50);
        // A second on the clock would be about sixteen steps had the hold not ended.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        Thread.sleep(200);
        assertEquals(2, params.getZoom()); // released: no further step
    }

    @Test
    @Config(shadows = JpegCamera.class)
    public void photoAsksForStorageThenSavesJpegWithShutterWhileSoundIsOn() throws Exception {
        startPreview();
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of each MediaPlayer created, to count shutter sounds.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Registers the shutter sound, 300 ms long with no preparation delay, so the shadow player
        // can load it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + activity.getPackageName() + "/" + R.raw.shutter),
                new ShadowMediaPlayer.MediaInfo(300, 0));

        click(R.id.pictureButton);
        answer(WRITE_EXTERNAL_STORAGE, DENIED);
        assertEquals("Can't save photo without permission granted", ShadowToast.getTextOfLatestToast());
        // No folder at all after a refusal.
        assertNull(photos());

        click(R.id.pictureButton);
        answer(WRITE_EXTERNAL_STORAGE, GRANTED);
        File[] photos = photos();
        assertEquals(1, photos.length);
        // Named IMG_ followed by eight date digits and six time digits.
        assertTrue(photos[0].getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        byte[] jpeg = Files.readAllBytes(photos[0].toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(15, saved.getWidth()); // the 40 x 30 capture halved and turned a quarter
        assertEquals(20, saved.getHeight());
        int end = 0; // one image: its end marker closes the file
        while (jpeg[end] != (byte) 0xFF || jpeg[end + 1] != (byte) 0xD9) end++;
        // end stops at the first FF D9 pair, so a second image appended after the first would fail
        // this check.
        assertEquals(jpeg.length, end + 2);
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // The preview runs again after JpegCamera stopped it.
        assertTrue(shadowOf(camera()).isPreviewing());

        AppSettings.getInstance().setSound(false);
        int toasts = ShadowToast.shownToastCount();
        click(R.id.pictureButton); // the permission is held now
        assertEquals(toasts + 2, ShadowToast.shownToastCount()); // saved, twice told
        // With sound off, the capture creates no new player.
        assertEquals(1, players.size());
    }

    @Test
    public void autoFocusSetsContinuousFocus() {
        startPreview();

        click(R.id.autoFocus);

        assertEquals(FOCUS_MODE_CONTINUOUS_PICTURE, params.getFocusMode());
    }

    @Test
    public void fullscreenControlsPreviewTorchFocusZoomAndGoesBack() throws Exception {
        startPreview();
        click(R.id.fullscreen_button);
        assertTrue(shown() instanceof FullscreenFragment);

        // The cloud button toggles the preview off and back on.
        click(R.id.cloud_button);
        assertFalse(shadowOf(camera()).isPreviewing());
        click(R.id.cloud_button);
        assertTrue(shadowOf(camera()).isPreviewing());

        click(R.id.sun_button);
        assertEquals(FLASH_MODE_TORCH, params.getFlashMode());
        click(R.id.sun_button);
        assertEquals(FLASH_MODE_OFF, params.getFlashMode());
        // Flash support is checked on each click, so removing it now makes the next press only
        // show a toast.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        click(R.id.sun_button);
        assertEquals("Device doesn't have flashlight", ShadowToast.getTextOfLatestToast());
        assertEquals(FLASH_MODE_OFF, params.getFlashMode());

        click(R.id.af_button);
        assertEquals(FOCUS_MODE_CONTINUOUS_PICTURE, params.getFocusMode());
        // In fullscreen the picture button also asks for storage; the request is left unanswered.
        click(R.id.picture_button);
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        SeekBar seekBar = view(R.id.seekbar_zoom);
        touch(view(R.id.plus_button), ACTION_DOWN);
        step(1);
        touch(view(R.id.plus_button), ACTION_UP);
        idle();
        // The seek bar follows the zoom set by holding plus.
        assertEquals(1, seekBar.getProgress());
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(0, KeyEvent.KEYCODE_DPAD_RIGHT)); // the user moves it
        // Moving the seek bar sets the zoom one ratio higher.
        assertEquals(2, params.getZoom());

        click(R.id.exit_button);
        assertTrue(shown() instanceof MainFragment);
        // The fullscreen button opens fullscreen from the main panel and, when pressed in
        // fullscreen, leaves it.
        click(R.id.fullscreen_button);
        assertTrue(shown() instanceof FullscreenFragment);
        click(R.id.fullscreen_button);
        assertTrue(shown() instanceof MainFragment);
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void fullscreenIconsTurnWithTheDevice() {
        startPreview();
        turnDevice(-9.8f, 0); // ignored outside fullscreen
        click(R.id.fullscreen_button);
        View cloud = view(R.id.cloud_button);
        View seekBar = view(R.id.seekbar_zoom);

        turnDevice(-9.8f, 0.1f); // landscape right, about 90 degrees
        // Turned to landscape right, the icons rotate 270°, the seek bar 180°, and the cloud
        // button sits on the right.
        assertEquals(270f, cloud.getRotation(), 0);
        assertEquals(180f, seekBar.getRotation(), 0);
        assertEquals(RelativeLayout.TRUE, rule(cloud, RelativeLayout.ALIGN_PARENT_RIGHT));

        turnDevice(9.8f, 0); // landscape left, 270 degrees
        // Landscape left turns the icons 90°, leaves the seek bar unturned and moves the cloud
        // button to the left.
        assertEquals(90f, cloud.getRotation(), 0);
        assertEquals(0f, seekBar.getRotation(), 0);
        assertEquals(RelativeLayout.TRUE, rule(cloud, RelativeLayout.ALIGN_PARENT_LEFT));

        turnDevice(0, 9.8f); // upright
        assertEquals(0f, cloud.getRotation(), 0);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void fullscreenIconsTurnRightAtXhdpiWithoutMoving() {
        startPreview();
        click(R.id.fullscreen_button);
        View cloud = view(R.id.cloud_button);

        turnDevice(-9.8f, 0.1f); // landscape right
        assertEquals(270f, cloud.getRotation(), 0);
        assertEquals(180f, view(R.id.seekbar_zoom).getRotation(), 0);
        // At xhdpi the icons still turn, but the cloud button's align-right rule stays unset.
        assertEquals(0, rule(cloud, RelativeLayout.ALIGN_PARENT_RIGHT));
    }
}
