/*
 * Robolectric tests that drive the stopwatch activity through its surface view with a hand-made
 * SurfaceHolder, Holder, whose bitmap buffer the app's drawing thread paints and whose post count
 * the test waits on. launch resets app statics, builds the activity, feeds each recorded surface
 * callback the holder and waits for two frames; run advances the main looper's clock, then waits
 * for frames again. Touches, spinner choices and snapshots first call hold, which parks the
 * drawing thread in lockCanvas, and release it afterwards, so nothing lands mid-frame unless a
 * test arms stallAfter. Results are read from the DetectorSurfaceManager's lap lists and fields,
 * from buffer pixels, and from Robolectric's media player and vibrator shadows.
 */
package pl.weldevo.timerstopper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Native graphics makes drawing into the buffer produce real pixels, which snapshot comparisons
 * and slotShown read; the qualifiers fix the screen size so layout and canvas sizes repeat from
 * run to run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StopwatchTest {

    /** The system's side of the surface: a buffer of the size the app asks for, shown on post. */
    static class Holder implements SurfaceHolder {
        /**
         * Made by setFixedSize, so its size is the one the app asked for; until then lockCanvas
         * returns null and getSurfaceFrame can't be used.
         */
        Bitmap buffer;
        /**
         * Frames posted so far; frames() counts on from its current value, and it only changes
         * under the holder's monitor.
         */
        private int posted;
        /**
         * held is set by hold to keep lockCanvas blocked; parked is true while the drawing thread
         * sits inside lockCanvas, which tells hold that no frame is being drawn.
         */
        private boolean held, parked;
        /** The next frame stops for half a second after drawing this text, as when the system runs other threads. */
        volatile String stallAfter;
        /**
         * Counted down when that stall starts; once it is zero, hold stops waiting for parked,
         * since the drawing thread is then asleep mid-frame.
         */
        final CountDownLatch stalled = new CountDownLatch(1);

        /**
         * Each call replaces the buffer, so the canvas is the size the app asked for last; launch
         * and touch read that size back.
         */
        public void setFixedSize(int w, int h) { buffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888); }
        /**
         * Marks the thread parked and wakes hold before blocking, then returns a new Canvas over
         * the same buffer, so frames are painted straight into the pixels snapshot copies; an
         * interrupt ends the wait early.
         */
        public synchronized Canvas lockCanvas() {
            parked = true;
            notifyAll();
            while (held) {
                try { wait(); } catch (InterruptedException e) { break; }
            }
            parked = false;
            return buffer == null ? null : new Canvas(buffer) {
                @Override
                public void drawText(String text, float x, float y, Paint paint) {
                    super.drawText(text, x, y, paint);
                    // Only an exact match of a whole drawText string triggers the stall.
                    if (!text.equals(stallAfter)) return;
                    stallAfter = null;
                    stalled.countDown();
                    // The sleep runs after lockCanvas has returned, so the holder's monitor is
                    // free and the test thread can touch the view during it.
                    try { Thread.sleep(500); } catch (InterruptedException e) { }
                }
            };
        }
        public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
        /**
         * The pixels are already in the buffer, so posting only counts the frame and wakes
         * frames().
         */
        public synchronized void unlockCanvasAndPost(Canvas canvas) { posted++; notifyAll(); }
        /** Keeps the next buffer back, as a busy display does, so that the app waits between frames. */
        synchronized void hold() {
            held = true;
            long end = System.currentTimeMillis() + 5000;
            while (!parked && stalled.getCount() > 0) pause(end);
        }
        synchronized void release() { held = false; notifyAll(); }
        /** Waits until n more frames are posted. */
        synchronized void frames(int n) {
            // Counted from the current total: with posted at 10 and n at 2, this waits until the
            // twelfth frame is posted.
            int target = posted + n;
            long end = System.currentTimeMillis() + 5000;
            while (posted < target) pause(end);
        }
        /**
         * Shared deadline check for hold and frames: after 5 s it fails with "no frame drawn", and
         * an interrupt becomes an AssertionError.
         */
        private void pause(long end) {
            long left = end - System.currentTimeMillis();
            assertTrue("no frame drawn", left > 0);
            try { wait(left); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        public void addCallback(Callback c) { }
        public void removeCallback(Callback c) { }
        public boolean isCreating() { return false; }
        public void setType(int t) { }
        public void setSizeFromLayout() { }
        public void setFormat(int f) { }
        public void setKeepScreenOn(boolean on) { }
        public Rect getSurfaceFrame() { return new Rect(0, 0, buffer.getWidth(), buffer.getHeight()); }
        public Surface getSurface() { return null; }
    }

    private final Holder holder = new Holder();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MySurfaceView view;
    private List<SurfaceHolder.Callback> callbacks;
    /**
     * The first recorded callback; its fields give the button positions, lap lists and timer state
     * the tests check.
     */
    private DetectorSurfaceManager dsm;

    private void launch() {
        // A fresh process: Robolectric keeps app statics from earlier tests.
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
        DetectorSurfaceManager.newCanvasWidth = 0;
        // setup takes the activity through create, start, resume and visible; the idle then runs
        // the main-looper work due in the next 100 ms before the view's size is read.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(100);
        view = activity.findViewById(R.id.surfaceViewStopwatch);
        // Robolectric's fake holder only records the callbacks; the test calls them with its own
        // Holder so drawing goes into a real buffer.
        callbacks = new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks());
        dsm = (DetectorSurfaceManager) callbacks.get(0);
        for (SurfaceHolder.Callback c : callbacks) {
            c.surfaceCreated(holder);
            c.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
            // A second change reports the buffer's own size, as the system does after
            // setFixedSize; the first call must have set holder.buffer or this throws.
            c.surfaceChanged(holder, PixelFormat.RGBA_8888, holder.buffer.getWidth(), holder.buffer.getHeight());
        }
        // Two frames, since the first post may come from a frame begun before the last size
        // change.
        holder.frames(2);
    }

    @After
    public void stopDrawing() {
        // Released first, so a drawing thread left waiting in lockCanvas is not blocked while the
        // surfaces are destroyed.
        holder.release();
        if (callbacks != null) for (SurfaceHolder.Callback c : callbacks) c.surfaceDestroyed(holder);
        if (controller != null) controller.pause().stop().destroy();
    }

    /**
     * Advances the paused main looper's clock by ms and runs what falls due; SystemClock moves
     * with it, so the app sees that much time pass.
     */
    private void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    private void run(long ms) {
        idle(ms);
        holder.frames(2);
    }

    /** Touches the view where the canvas point (x, y) is shown. */
    private void touch(float x, float y) {
        // Scales by the view-to-buffer ratio: a 720-pixel-wide buffer in a 360-pixel-wide view
        // turns canvas x 100 into view x 50.
        float vx = x * view.getWidth() / holder.buffer.getWidth(), vy = y * view.getHeight() / holder.buffer.getHeight();
        long t = SystemClock.uptimeMillis();
        // The tap is dispatched while the drawing thread waits in lockCanvas; after release, two
        // frames show its effect.
        holder.hold();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, t, action, vx, vy, 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
        holder.release();
        holder.frames(2);
    }

    private void touchStart() {
        touch(holder.buffer.getWidth() / 2f, dsm.mainBackground.getHeight() * DetectorSurfaceManager.CIRCLE_CENTER_Y);
    }

    private void touchLap() { touch(dsm.lapButtonX, dsm.lapButtonY); }

    /** refButtonX/Y are the drawn button's bottom-right corner. */
    private void touchRefresh() {
        // Subtracting half the image size aims at its centre: corner (700, 300) with an 80 by 80
        // image gives (660, 260).
        touch(dsm.refButtonX - dsm.refresh_button.getWidth() / 2f, dsm.refButtonY - dsm.refresh_button.getHeight() / 2f);
    }

    /**
     * Positions as the tests use them: 0 stopwatch, 1 timer, 2 lap list. The change and its 100 ms
     * of looper work happen between frames; no frame is awaited after.
     */
    private void select(int position) {
        holder.hold();
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(position);
        idle(100);
        holder.release();
    }

    private List<String> laps() {
        List<String> laps = new ArrayList<>();
        for (int i = 0; i < dsm.getLapStringOrder().size(); i++) {
            laps.add(dsm.getLapStringOrder().get(i) + " " + dsm.getLapStringValues().get(i));
        }
        return laps;
    }

    private Bitmap snapshot() {
        holder.hold();
        Bitmap frame = holder.buffer.copy(Bitmap.Config.ARGB_8888, false);
        holder.release();
        return frame;
    }

    /** Whether lap slot i (0-2 left column, 3-5 right) shows its time: white text in its box. */
    private static boolean slotShown(Bitmap f, int i) {
        // Row i % 3 has its baseline at 78.5% of the height plus 4% per row: on a 1280-pixel frame
        // slot 4 gives 0.825 × 1280 = 1056, so rows 1048 to 1055 are scanned.
        int w = f.getWidth(), base = (int) (f.getHeight() * (0.785f + (i % 3) * 0.04f));
        for (int x = (int) (w * (i < 3 ? 0.4f : 0.76f)); x < w * (i < 3 ? 0.6f : 1f); x++) {
            for (int y = base - 8; y < base; y++) {
                // The mask needs the top two bits of red, green and blue, so each channel must be
                // at least 192, near-white.
                if ((f.getPixel(x, y) & 0xC0C0C0) == 0xC0C0C0) return true;
            }
        }
        return false;
    }

    @Test
    public void startPauseResumeAndRefresh() {
        launch();
        touchStart();
        run(2000);
        touchLap();
        // Lap times are the total running time: after 2 s, 2.000.
        assertEquals(Arrays.asList("LAP 1: 00:00:02.000"), laps());

        // A second tap pauses: the 5 s that pass are not counted and a lap while paused adds
        // nothing.
        touchStart();
        run(5000);
        touchLap();
        assertEquals(1, laps().size());

        touchStart();
        run(1000);
        touchLap();
        // 2 s before the pause plus 1 s after resuming give 3.000; the paused 5 s are left out.
        assertEquals("LAP 2: 00:00:03.000", laps().get(1));

        touchRefresh();
        assertEquals(0, laps().size());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        run(1000);
        touchLap();
        // After refresh the stopwatch is stopped, so a lap adds nothing.
        assertEquals(0, laps().size());
        touchStart();
        run(1500);
        touchLap();
        assertEquals(Arrays.asList("LAP 1: 00:00:01.500"), laps());
    }

    @Test
    public void lapsShowSixAPageAndAllInTheList() {
        launch();
        touchStart();
        List<String> expected = new ArrayList<>();
        // Seven laps one second apart: the sixth fills a page and the seventh starts a second one.
        for (int i = 1; i <= 7; i++) {
            run(1000);
            touchLap();
            // The single-digit padding holds for i up to 9.
            expected.add("LAP " + i + ": 00:00:0" + i + ".000");
            if (i == 6) {
                Bitmap f = snapshot();
                for (int s = 0; s < 6; s++) assertTrue("slot " + s, slotShown(f, s));
            }
        }
        assertEquals(expected, laps());
        Bitmap f = snapshot();
        assertTrue(slotShown(f, 0));
        for (int s = 1; s < 6; s++) assertTrue("slot " + s, !slotShown(f, s));

        select(2);
        ViewGroup container = activity.findViewById(R.id.fragment_container);
        assertEquals(View.VISIBLE, container.getVisibility());
        var list = ((ListView) container.getChildAt(0)).getAdapter();
        for (int i = 0; i < 7; i++) assertEquals(expected.get(i), list.getItem(i));
        assertEquals(7, list.getCount());

        select(0); // back to the stopwatch, which starts over
        touchStart();
        for (int i = 0; i < 3; i++) {
            run(1000);
            touchLap();
        }
        select(2);
        assertEquals(1, container.getChildCount()); // one list, not one per Laps choice
        list = ((ListView) container.getChildAt(0)).getAdapter();
        assertEquals(3, list.getCount());
        for (int i = 0; i < 3; i++) assertEquals(laps().get(i), list.getItem(i));
        assertEquals("LAP 3: 00:00:03.000", list.getItem(2));
    }

    /** The view is laid out at half the height the surface's buffer was made for; the buffer is squeezed to fit. */
    @Test
    public void buttonsAnswerWhereDrawnOnASqueezedSurface() {
        launch();
        View box = activity.findViewById(R.id.surfaceViewRelativeLayout);
        // Only the view shrinks: no new surfaceChanged is sent, so the buffer keeps its size and
        // touch scales y by the halved ratio.
        box.getLayoutParams().height = view.getHeight() / 2;
        box.requestLayout();
        idle(100);
        touchStart();
        run(1000);
        touchLap();
        assertEquals(Arrays.asList("LAP 1: 00:00:01.000"), laps());
        touchRefresh();
        assertEquals(0, laps().size());
    }

    @Test
    public void refreshAfterAnHourShowsZero() {
        launch();
        Bitmap fresh = snapshot();
        touchStart();
        // 3,601,000 ms puts 01:00:01.000 on the clock before the refresh.
        run(3_601_000);
        touchRefresh();
        assertTrue(fresh.sameAs(snapshot())); // 00:00:00.000 again, as at the start
    }

    @Test
    public void refreshWhileLapsAreDrawn() throws InterruptedException {
        launch();
        touchStart();
        run(1000);
        touchLap();
        // Stalls the frame that draws the first lap's label; the await makes sure that frame is
        // asleep before the touch.
        holder.stallAfter = "LAP 1:";
        // With the latch at zero, touchRefresh's hold returns at once, so the tap lands inside
        // that frame.
        assertTrue(holder.stalled.await(5, TimeUnit.SECONDS));
        touchRefresh(); // comes while the frame draws the laps; frames go on after it
        assertEquals(0, laps().size());
    }

    /** The screen turns while its window has focus: the old buttons go without losing focus first. */
    @Test
    public void glowStepsOnceATickAndEndsWithTheScreen() {
        // No launch here, so the surfaces are never fed; the window gets focus before the glow is
        // sampled.
        controller = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        ImageView glow = ((GlowButton) controller.get().findViewById(R.id.more_button)).getGlowImage();
        idle(80);
        float shown = glow.getAlpha();
        idle(80);
        assertEquals(0.025f, Math.abs(glow.getAlpha() - shown), 1e-4f); // one step a tick, though both buttons glow
        // glow still refers to the old screen's image, whose alpha must then stay exactly the same
        // for a second.
        controller.recreate();
        float left = glow.getAlpha();
        idle(1000);
        assertEquals(left, glow.getAlpha(), 0f);
    }

    private AlertDialog pickTime(int h, int m, int s) {
        // Uses the latest dialog Robolectric has seen, which must still be showing; the idle after
        // the positive button lets the choice take effect.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ((NumberPicker) dialog.findViewById(R.id.hours_picker)).setValue(h);
        ((NumberPicker) dialog.findViewById(R.id.minutes_picker)).setValue(m);
        ((NumberPicker) dialog.findViewById(R.id.seconds_picker)).setValue(s);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        return dialog;
    }

    @Test
    public void timerCountsDownRingsAndStops() {
        launch();
        // Set up before the timer is chosen, so any player the app creates is recorded.
        List<ShadowMediaPlayer> players = ringsTo();
        select(1);
        AlertDialog first = pickTime(0, 0, 3);
        assertEquals(3000, dsm.endTime);
        touchStart();
        run(1000);
        touchLap();
        // In timer mode a lap records the time left: 3 s minus the 1 s run gives 2.000.
        assertEquals(Arrays.asList("LAP 1: 00:00:02.000"), laps());
        assertEquals(0, players.size());

        // 2.5 s more makes 3.5 s, past the 3 s end: one player starts timer_ring and the vibrator
        // records 1000 ms.
        run(2500);
        assertEquals(1, players.size());
        assertEquals(R.raw.timer_ring, players.get(0).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals(1000, vibrated());
        run(1000);
        touchLap();
        assertEquals(1, players.size());
        assertEquals(1, laps().size());

        touchRefresh();
        assertEquals(0, laps().size());
        // Refresh in timer mode shows a new time dialog; 1 h 2 min 3 s is 3,600,000 + 120,000 +
        // 3,000 = 3,723,000 ms.
        assertNotSame(first, pickTime(1, 2, 3));
        assertEquals(3723000, dsm.endTime);
        touchStart();
        run(1000);
        touchLap();
        assertEquals(Arrays.asList("LAP 1: 01:02:02.000"), laps());

        // Back on the stopwatch the laps are cleared and time counts up from zero.
        select(0);
        assertEquals(0, laps().size());
        touchStart();
        run(1000);
        touchLap();
        assertEquals(Arrays.asList("LAP 1: 00:00:01.000"), laps());
    }

    @Test
    public void timerStaysQuietWhenSoundAndVibrationAreOff() {
        launch();
        // Set after launch, whose reset of the AppSettings instance would otherwise drop them.
        AppSettings.getInstance().setSound(false);
        AppSettings.getInstance().setVibration(false);
        List<ShadowMediaPlayer> players = ringsTo();
        select(1);
        pickTime(0, 0, 1);
        touchStart();
        run(1500);
        // needReset is set once the 1 s countdown has run out within the 1.5 s, yet no player was
        // created and nothing vibrated.
        assertTrue(dsm.needReset);
        assertEquals(0, players.size());
        assertEquals(0, vibrated());
    }

    private long vibrated() {
        // Robolectric's vibrator shadow reports the milliseconds of the last vibration, 0 when
        // there was none.
        return shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    /** The host's media part: timer_ring is playable; returns the players the app creates. */
    private List<ShadowMediaPlayer> ringsTo() {
        // A thread-safe list, as the create listener may add from another thread while the test
        // reads it.
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Registers timer_ring's android.resource URI with a 1000 ms duration and no preparation
        // delay, so the shadow player has media info for that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + activity.getPackageName() + "/" + R.raw.timer_ring),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        return players;
    }
}
