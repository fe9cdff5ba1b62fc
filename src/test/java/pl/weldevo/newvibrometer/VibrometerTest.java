/*
 * Robolectric tests of the vibrometer activity: which sensor it uses and at what rate, the
 * Mercalli and Richter readouts, the no-sensor dialog, the drawing surface, the graph and
 * calibration. Custom shadows of SensorManager and SystemSensorManager note the rate of each
 * accepted registration in a static list. resetSettings clears that list together with the
 * AppSettings singleton and the static values in Utils, so each test starts as a new process
 * would. start adds sensors before building the activity, feed builds events and hands them
 * straight to every registered listener on the test thread, and choose works the settings screen
 * through the drawer.
 */
package pl.weldevo.newvibrometer;

import static org.junit.Assert.assertEquals;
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
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ListView;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VibrometerTest.RateNotingSensorManager.class, VibrometerTest.RateNotingSystemSensorManager.class})
public class VibrometerTest {

    /** The host's sensor service; it also notes the sampling rate of each registration it accepts. */
    @Implements(SensorManager.class)
    public static class RateNotingSensorManager extends ShadowSensorManager {
        /**
         * Static because Robolectric creates the shadow instances; resetSettings clears it before
         * each test.
         */
        static final List<Integer> rates = new ArrayList<>();

        @Implementation
        @Override
        protected boolean registerListener(SensorEventListener listener, Sensor sensor, int rate) {
            // Refusing a listener that is already registered keeps one entry per real
            // registration, so a rate in the list proves the listener had been unregistered
            // before.
            if (sensor == null || hasListener(listener, sensor)) {
                return false; // as the system does: no sensor, or already registered (rate unchanged)
            }
            rates.add(rate);
            return super.registerListener(listener, sensor, rate);
        }
    }

    /** The same for the system's class, whose shadow would otherwise stay as earlier tests made it. */
    @Implements(className = "android.hardware.SystemSensorManager")
    public static class RateNotingSystemSensorManager extends RateNotingSensorManager {
    }

    private SensorManager sensors;

    @Before
    public void resetSettings() {
        // The application's sensor service, whose shadow holds the sensors and listeners that
        // start and feed use.
        sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Clears the cached AppSettings so the activity does not reuse the one an earlier test
        // built.
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
        ReflectionHelpers.setStaticField(Utils.class, "richterValue", 0f); // as in a new process
        ReflectionHelpers.setStaticField(Utils.class, "mercalliValue", 0f);
        RateNotingSensorManager.rates.clear();
    }

    // Sensors are added before the activity is built so they exist when it starts; with no types
    // the device has none.
    private MainActivity start(int... sensorTypes) {
        for (int type : sensorTypes) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void feed(int type, int times, float x, float y, float z) {
        for (int i = 0; i < times; i++) {
            // Each event carries the default sensor of the type and the x, y, z values, delivered
            // synchronously to every listener, so no sampling rate applies.
            SensorEvent event = SensorEventBuilder.newBuilder(sensors.getDefaultSensor(type), new float[]{x, y, z}).build();
            for (SensorEventListener listener : shadowOf(sensors).getListeners()) {
                listener.onSensorChanged(event);
            }
        }
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the settings from the drawer and picks entry of the list preference at position. */
    private static void choose(MainActivity activity, int position, int entry) {
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, 3, 3);
        // Each idle lets the fragment or dialog opened by the previous click appear before the
        // next lookup.
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.fragments_placeholder);
        ((ListView) settings.getView().findViewById(android.R.id.list)).performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, entry, entry);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void linearAccelerationShowsMercalliAndRichterEveryTwentyReadings() {
        MainActivity activity = start(Sensor.TYPE_LINEAR_ACCELERATION);

        // |(0.072, 0.096, 0)| = 0.12 lies 2/3 of the way through level III: Mercalli 3.67, Richter 3.8
        feed(Sensor.TYPE_LINEAR_ACCELERATION, 19, 0.072f, 0.096f, 0);
        // Nineteen readings show nothing yet; the twentieth completes the group of twenty.
        assertEquals("", text(activity, R.id.mercalli_textview));
        feed(Sensor.TYPE_LINEAR_ACCELERATION, 1, 0.072f, 0.096f, 0);
        // 3.67 shows as IV, so the level is rounded to the nearest numeral, not truncated.
        assertEquals("IV", text(activity, R.id.mercalli_textview));
        assertEquals("3.8", text(activity, R.id.richter_textview));

        // the next twenty at rest are averaged on their own
        feed(Sensor.TYPE_LINEAR_ACCELERATION, 20, 0, 0, 0);
        // At rest the readouts sit at the bottom of both scales.
        assertEquals("I", text(activity, R.id.mercalli_textview));
        assertEquals("1.0", text(activity, R.id.richter_textview));
    }

    @Test
    public void accelerometerReadingsLoseGravity() {
        MainActivity activity = start(Sensor.TYPE_ACCELEROMETER);
        // With no linear acceleration sensor, the listener is registered on the plain
        // accelerometer.
        assertTrue(shadowOf(sensors).hasListener(shadowOf(sensors).getListeners().get(0), sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)));

        // a phone lying still: once the gravity estimate settles, nothing is left
        feed(Sensor.TYPE_ACCELEROMETER, 100, 0, 0, 9.81f);
        // Once 9.81 on z is removed as gravity, the reading is at rest, Mercalli I.
        assertEquals("I", text(activity, R.id.mercalli_textview));
        assertEquals("1.0", text(activity, R.id.richter_textview));
    }

    @Test
    public void deviceWithoutSensorGetsTheDialog() {
        MainActivity activity = start();

        // The dialog is already showing after setup, with no reading fed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.no_sensor_text), shadowOf(dialog).getMessage().toString());
    }

    /** A display of the given size; each frame it shows takes 16 ms and keeps what was drawn. */
    private static class Screen implements SurfaceHolder {
        /**
         * Copied from the view's fake holder so the test can deliver surface events itself.
         */
        private final List<SurfaceHolder.Callback> callbacks = new ArrayList<>();
        /**
         * Null until setFixedSize is called; lockCanvas returns whatever is here.
         */
        private Canvas canvas;
        /**
         * One entry per drawText since the last lock: text, x, underline flag and text size.
         */
        private List<Object[]> drawing = new ArrayList<>();
        /**
         * Volatile because the drawing thread publishes frames while the test thread polls them.
         */
        volatile List<Object[]> shown = new ArrayList<>();

        Screen(SurfaceView view) {
            callbacks.addAll(shadowOf(view).getFakeSurfaceHolder().getCallbacks());
        }

        void change(int width, int height) {
            for (Callback callback : callbacks) callback.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
        }

        @Override public void setFixedSize(int width, int height) {
            canvas = new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)) {
                @Override public void drawText(String text, float x, float y, Paint paint) {
                    drawing.add(new Object[]{text, x, paint.isUnderlineText(), paint.getTextSize()});
                }
            };
        }

        @Override public Canvas lockCanvas(Rect dirty) {
            // Each frame moves the clock 16 ms, so timing in the drawing code sees time pass.
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            // A new list rather than clearing the old one, so a frame already published to shown
            // is not changed by the next.
            drawing = new ArrayList<>();
            return canvas;
        }

        @Override public void unlockCanvasAndPost(Canvas canvas) { shown = drawing; }

        @Override public Canvas lockCanvas() { return lockCanvas(null); }
        @Override public void addCallback(Callback callback) { }
        @Override public void removeCallback(Callback callback) { }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }
        @Override public Surface getSurface() { return null; }
        @Override public Rect getSurfaceFrame() { return null; }
    }

    private static boolean centred(List<Object[]> frame, String name, String detail, float middle) {
        boolean named = false, detailed = false;
        for (Object[] text : frame) {
            // The name must be underlined, drawn at an x within 1 of middle and at a positive
            // size; the detail text only has to appear.
            named |= text[0].equals(name) && (Boolean) text[2] && Math.abs((Float) text[1] - middle) < 1 && (Float) text[3] > 0;
            detailed |= text[0].equals(detail);
        }
        return named && detailed;
    }

    @Test
    public void surfaceCentresTheNameOfTheAveragedValue() throws InterruptedException {
        MainActivity activity = start(Sensor.TYPE_LINEAR_ACCELERATION);
        // five readings at rest (Mercalli 1) and five of 1.0748 (Mercalli 6.2) average 3.6: level IV
        feed(Sensor.TYPE_LINEAR_ACCELERATION, 5, 0, 0, 0);
        feed(Sensor.TYPE_LINEAR_ACCELERATION, 5, 0, 0, 1.0748f);

        Screen screen = new Screen((SurfaceView) activity.findViewById(R.id.surfaceView));
        // Created, then two size changes; the 161 checked below is the middle of the even width
        // 322.
        for (SurfaceHolder.Callback callback : screen.callbacks) callback.surfaceCreated(screen);
        screen.change(321, 320);
        screen.change(322, 320); // the even width it asked for
        try {
            // Drawing happens on another thread, so the test polls up to 500 × 10 ms for a
            // matching frame.
            for (int i = 0; i < 500 && !centred(screen.shown, "LIGHT", "Standing motor cars rocked", 161); i++) {
                Thread.sleep(10);
            }
            assertTrue(centred(screen.shown, "LIGHT", "Standing motor cars rocked", 161));
        } finally {
            // Destroyed even when the assertion fails, so the activity's callbacks always see the
            // surface go.
            for (SurfaceHolder.Callback callback : screen.callbacks) callback.surfaceDestroyed(screen);
        }
    }

    private static double newestY(GraphView graph) {
        DataPoint last = null;
        for (Object series : graph.getSeries()) {
            if (series instanceof LineGraphSeries) { // the readings (x of the vectors); the indicator is a points series
                LineGraphSeries<?> line = (LineGraphSeries<?>) series;
                // Walks the full x range of the first line series, keeping its last point; the
                // break ignores any later line series.
                for (Iterator<?> it = line.getValues(line.getLowestValueX(), line.getHighestValueX()); it.hasNext(); ) last = (DataPoint) it.next();
                break;
            }
        }
        return last.getY();
    }

    @Test
    public void graphPlotsTheMeanAtTheChosenRefreshRate() throws InterruptedException {
        MainActivity activity = start(Sensor.TYPE_LINEAR_ACCELERATION);
        choose(activity, 1, 1); // chart refresh rate: fast, 75 ms
        GraphView graph = (GraphView) activity.findViewById(R.id.graphView);

        feed(Sensor.TYPE_LINEAR_ACCELERATION, 2, 0, 0, 0); // the second plots the first: Mercalli 1
        assertEquals(1, newestY(graph), 1e-4);
        // Fed inside the 75 ms interval, so nothing new is plotted and the newest point stays 1.
        feed(Sensor.TYPE_LINEAR_ACCELERATION, 1, 0.072f, 0.096f, 0); // 3.666
        feed(Sensor.TYPE_LINEAR_ACCELERATION, 1, 0, 0, 0);
        assertEquals(1, newestY(graph), 1e-4);

        Thread.sleep(100); // the graph keeps wall-clock time; more than fast's 75 ms, less than the default 200
        feed(Sensor.TYPE_LINEAR_ACCELERATION, 1, 0, 0, 0);
        // The plotted mean covers the readings summed since the last plot, not the one that
        // triggers it: (3.666 + 1) / 2 = 2.333.
        assertEquals(2.333, newestY(graph), 1e-3);
    }

    @Test
    public void graphInVectorModePlotsTheMean() throws InterruptedException {
        MainActivity activity = start(Sensor.TYPE_LINEAR_ACCELERATION);
        GraphView graph = (GraphView) activity.findViewById(R.id.graphView);
        feed(Sensor.TYPE_LINEAR_ACCELERATION, 3, 0, 0, 0); // the second plots the first, the third is summed
        Thread.sleep(250); // more than the default 200 ms
        feed(Sensor.TYPE_LINEAR_ACCELERATION, 1, 0, 0, 0); // plots again

        AppSettings.getInstance().setGraphMode(GraphViewManager.GraphMode.MAGNETIC_FIELD_VECTORS); // no settings entry chooses it
        choose(activity, 1, 2); // chart refresh rate: normal; the graph takes the stored mode
        feed(Sensor.TYPE_LINEAR_ACCELERATION, 2, 0.072f, 0.096f, 0); // the second plots the first: 3.666
        // Even with the vector mode stored, the plotted y is the Mercalli value of the first
        // reading.
        assertEquals(3.666, newestY(graph), 1e-3);
    }

    @Test
    public void newSensorPrecisionRegistersTheListenerAgain() {
        MainActivity activity = start(Sensor.TYPE_LINEAR_ACCELERATION);
        SensorEventListener listener = shadowOf(sensors).getListeners().get(0);
        // The first registration uses SENSOR_DELAY_GAME.
        assertEquals(List.of(SensorManager.SENSOR_DELAY_GAME), RateNotingSensorManager.rates);

        choose(activity, 0, 0); // sensor precision: fastest
        // A second entry at FASTEST, while the listener list still holds only the same listener,
        // shows it was unregistered and registered again.
        assertEquals(List.of(SensorManager.SENSOR_DELAY_GAME, SensorManager.SENSOR_DELAY_FASTEST), RateNotingSensorManager.rates);
        assertEquals(List.of(listener), shadowOf(sensors).getListeners());
    }

    @Test
    public void calibrationMakesThePresentReadingTheLowest() {
        MainActivity activity = start(Sensor.TYPE_LINEAR_ACCELERATION);
        feed(Sensor.TYPE_LINEAR_ACCELERATION, 20, 0.072f, 0.096f, 0);

        activity.findViewById(R.id.calibrate_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message carries the present Richter 3.8 and Mercalli 3.67.
        assertEquals(activity.getString(R.string.calibrate_text, 3.8f, 3.67f), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        feed(Sensor.TYPE_LINEAR_ACCELERATION, 20, 0.072f, 0.096f, 0);
        assertEquals("I", text(activity, R.id.mercalli_textview));
        assertEquals("1.0", text(activity, R.id.richter_textview));
        assertEquals(2.666f, AppSettings.getInstance().getCalibrationArg(), 1e-3);
    }

    @Test
    public void calibrationBeforeTheFirstReadingLeavesTheScale() {
        MainActivity activity = start(Sensor.TYPE_LINEAR_ACCELERATION);

        activity.findViewById(R.id.calibrate_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.calibrate_text, 0f, 0f), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        feed(Sensor.TYPE_LINEAR_ACCELERATION, 20, 0, 0, 0);
        assertEquals("I", text(activity, R.id.mercalli_textview));
        assertEquals("1.0", text(activity, R.id.richter_textview));
    }

    @Test
    public void calibrationLastsAfterARestart() {
        MainActivity activity = start(Sensor.TYPE_LINEAR_ACCELERATION);
        feed(Sensor.TYPE_LINEAR_ACCELERATION, 20, 0.072f, 0.096f, 0);
        activity.findViewById(R.id.calibrate_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.finish();

        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null); // a new process reads what was stored
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        feed(Sensor.TYPE_LINEAR_ACCELERATION, 20, 0.072f, 0.096f, 0);
        // The new activity and the newly created AppSettings still shift the same readings down to
        // I.
        assertEquals("I", text(restarted, R.id.mercalli_textview));
    }
}
