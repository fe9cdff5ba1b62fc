/*
 * Ties the activity to the motion sensor, the drawing surface, the graph and a calibration
 * broadcast. The constructor registers the calibration receiver. initSurfaceView must run before
 * onResume because it creates the sensor manager and the SensorEventManager. onResume and onPause
 * register and unregister the sensor listener. Each reading fans out to the surface, the graph and
 * a running sum whose mean goes to the activity every 20 readings, and onDestroy unregisters the
 * receiver.
 */
package pl.weldevo.newvibrometer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.view.SurfaceView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import pl.weldevo.netigenads.AnalyticsTrackers;

public class DetectorManager implements DetectorEventsListener, CustomPreferenceListener {
    /**
     * The action and extra name a broadcast must carry to change the calibration argument.
     */
    public static final String CALIBRATION_ARG = "CalibrationArg";
    public static final String ACTION_CALIBRATION = "CalibrationAction";

    private final MainActivity activity;
    private SensorManager sensorManager;

    private DetectorSurfaceManager detectorSurfaceManager;
    private GraphViewManager graphViewManager;
    private SensorEventManager sensorEventManager;

    private float lastValues;
    private int samplesCount;
    private LastTenValuesCallback lastTenValuesCallback;

    /**
     * Applies a broadcast value only to the live SensorEventManager; nothing is saved through
     * AppSettings, so the stored value returns on the next initSurfaceView.
     */
    public BroadcastReceiver calibrationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only intents with this action and the extra are applied, so the 0 fallback is not
            // reached.
            if (action.equals(ACTION_CALIBRATION)
                    && intent.getExtras().containsKey(CALIBRATION_ARG)) {
                sensorEventManager.setCalibrationArg(intent.getFloatExtra(CALIBRATION_ARG, 0));
            }
        }
    };

    public DetectorManager(MainActivity activity) {
        this.activity = activity;
        // The activity also receives the 20-reading averages.
        this.lastTenValuesCallback = activity;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_CALIBRATION);
        activity.registerReceiver(calibrationBroadcastReceiver, intentFilter);
    }

    void initSurfaceView(SurfaceView surfaceView) {
        detectorSurfaceManager = new DetectorSurfaceManager(activity);
        graphViewManager = new GraphViewManager(activity);
        surfaceView.getHolder().addCallback(detectorSurfaceManager);
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        sensorEventManager = new SensorEventManager();
        sensorEventManager.setCalibrationArg(AppSettings.getInstance().getCalibrationArg());
        sensorEventManager.setDetectorEventsListener(this);
    }


    public void onResume() {
        registerSensorManagers();
    }

    private void registerSensorManagers() {
        // Unregistering first means a re-registration, such as after a precision change, replaces
        // the earlier one instead of adding a second.
        if (sensorEventManager != null) {
            sensorManager.unregisterListener(sensorEventManager);
        }

        // prefer linear acceleration, fall back to the raw accelerometer
        Sensor magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        if (magnetometer == null) {
            magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (magnetometer != null) {
                if (!AppSettings.getInstance().isSensorInfoSent()) {
                    sendMagneticSensorInfo(true);
                }
            } else {
                // With neither sensor present, the info dialog is shown.
                Utils.showDialog(Const.INFO_NO_MAGNETIC_SENSOR, activity);
                if (!AppSettings.getInstance().isSensorInfoSent()) {
                    sendMagneticSensorInfo(false);
                }
            }
        } else {
            if (!AppSettings.getInstance().isSensorInfoSent()) {
                sendMagneticSensorInfo(true);
            }
        }
        // The stored precision from 0 to 3 is passed as the sampling delay, where SensorManager
        // reads 0 to 3 as its SENSOR_DELAY constants; the default 1 means SENSOR_DELAY_GAME.
        sensorManager.registerListener(sensorEventManager, magnetometer, AppSettings.getInstance().getSensorSensitivity());
    }

    private void sendMagneticSensorInfo(boolean isAvailable) {
        try {
            // The flag is saved before the event is built, so the report is attempted only once
            // even if sending throws.
            AppSettings.getInstance().setIsSensorInfoSent(true);
            String deviceInfo = Build.MANUFACTURER + " " + Build.MODEL + " " + Build.ID;
            String answer = "false";
            int value = 0;
            // The action is "true" and the value 1 when a sensor was found, otherwise "false" and
            // 0; the label carries manufacturer, model and build id.
            if (isAvailable) {
                answer = "true";
                value = 1;
            }
            Tracker tracker = AnalyticsTrackers.getInstance(activity).get();
            HitBuilders.EventBuilder event = new HitBuilders.EventBuilder()
                    .setCategory("Magnetic Sensor availability")
                    .setAction(answer)
                    .setLabel(deviceInfo)
                    .setValue(value);
            tracker.send(event.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onPause() {
        unregisterServices();
    }

    private void unregisterServices() {
        // Only the sensor listener is released here; the broadcast receiver stays registered until
        // onDestroy.
        sensorManager.unregisterListener(sensorEventManager);
    }

    @Override
    public void onPreferenceChange(String key) {
        switch (key) {
            case "sensor_precision":
                // Re-registers so the delay the fragment has just saved takes effect.
                registerSensorManagers();
                break;

            case "chart_refresh_rate":
            case "chart_mode":
                graphViewManager.refreshGraphMode();
                break;
        }
    }

    @Override
    public boolean onPreferenceClick(String key) {
        // Any unlisted key returns false, leaving the click to default handling; an exception
        // while starting an activity is swallowed and the click still counts as handled.
        boolean clicked = true;
        try {
            switch (key) {
                case "contact_developer":
                    Intent i = new Intent(Intent.ACTION_SEND);
                    // ACTION_SEND with the message/rfc822 type makes the chooser offer mail apps.
                    i.setType("message/rfc822");
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@apps.example"});
                    i.putExtra(Intent.EXTRA_SUBJECT, "Vibrometer");
                    activity.startActivity(Intent.createChooser(i, "Select email application."));
                    break;

                case "info":
                    activity.openAbout();
                    break;

                case "more_apps":
                    activity.openMoreApps();
                    break;

                default:
                    clicked = false;

            }
        } catch (Exception e) {
            //NOP
        }
        return clicked;
    }

    @Override
    public void onMagnetometerDataChanged(float magneticFieldValue) {
        detectorSurfaceManager.onMagneticValueChanged(magneticFieldValue);
        graphViewManager.onMagnetometerDataChanged(magneticFieldValue);
        lastTenValues(magneticFieldValue);
    }

    /**
     * Adds each reading to a sum and passes the mean on every 20th reading, then resets both; for
     * example, readings 1 to 20 sum to 210 and give 10.5.
     */
    private void lastTenValues(final float value) {
        lastValues += value;
        samplesCount++;
        if (samplesCount == 20) {
            if (lastTenValuesCallback != null) {
                lastTenValuesCallback.twentyValuesGathered(lastValues / 20);
            }
            lastValues = 0;
            samplesCount = 0;
        }
    }

    public void onDestroy() {
        // Pairs with the registration in the constructor, so it should run once per
        // DetectorManager.
        activity.unregisterReceiver(calibrationBroadcastReceiver);
        detectorSurfaceManager.onDestroy();
    }

}
