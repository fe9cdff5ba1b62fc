/*
 * Turns acceleration readings into a continuous Mercalli-style value and pushes each one to the
 * registered listener. Linear-acceleration readings are used as they arrive. Raw accelerometer
 * readings first have gravity estimated by a low-pass filter and subtracted. The resulting
 * magnitude is placed between bounds, interpolated, lowered by the calibration offset and kept at
 * 1 or more.
 */
package pl.weldevo.newvibrometer;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

class SensorEventManager implements SensorEventListener {

    private static final float MAX_MAGNETIC_FIELD_VALUE = 999;
    /**
     * Weight of the previous gravity estimate. Gravity starts at zero, so a steady 9.81 on one
     * axis gives an estimate of 9.81 × (1 − 0.8ⁿ) after n readings, e.g. 1.96 after the first.
     */
    private final float alpha;

    private DetectorEventsListener detectorEventsListener = null;
    private float magnetometerData;

    // MercalliImagine scale fields
    private float mercalliImagineValue;
    private float[] gravity = new float[3];
    private float[] linearAcceleration = new float[3];
    /**
     * Ascending lower bounds for levels 1 to 10. The first bound is zero, so any magnitude reaches
     * at least level 1.
     */
    private Float[] mercalliScaleBounds =
            {0.0f, 0.016671306f, 0.08551121f, 0.1372931f, 0.38245934f, 0.9022118f, 1.765197f, 3.334261f, 6.3743224f, 12.160246f};
    private float calibrationArg = 0;
    private float[] sensorValues = new float[3];

    SensorEventManager() {
        alpha = 0.8f;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Linear acceleration already excludes gravity, so its values skip the filter.
        if (event.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION) {
            sensorValues = event.values;
            magnetometerData = calculateMercalliScale(event.values);
            calculateValues();
        } else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Isolate the force of gravity with the low-pass filter.
            gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
            gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
            gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];
            // Remove the gravity contribution with the high-pass filter.
            sensorValues[0] = event.values[0] - gravity[0];
            sensorValues[1] = event.values[1] - gravity[1];
            sensorValues[2] = event.values[2] - gravity[2];
            magnetometerData = calculateMercalliScale(sensorValues);
            calculateValues();
        }
    }

    public void setCalibrationArg(float calibrationArg) {
        this.calibrationArg = calibrationArg;
    }

    private float calculateMercalliScale(float[] values) {
        float allAxisAcceleration = (float) Math.sqrt(values[0] * values[0] + values[1] * values[1] + values[2] * values[2]);
        int mercalliLevel = checkMercalliBound(allAxisAcceleration);
        // Example: magnitude 0.1 reaches level 3, giving 3 + (0.1 − 0.0855) / (0.1373 − 0.0855) ≈
        // 3.28 before calibration. Level 10 returns 12 without the calibration offset.
        if (mercalliLevel == 10) {
            mercalliImagineValue = 12;
        } else {
            mercalliImagineValue = mercalliLevel + (allAxisAcceleration - mercalliScaleBounds[mercalliLevel - 1]) / (mercalliScaleBounds[mercalliLevel] - mercalliScaleBounds[mercalliLevel - 1]) - calibrationArg;
            if (mercalliImagineValue < 1) mercalliImagineValue = 1;
        }
        return mercalliImagineValue;
    }

    /**
     * Counts the bounds at or below the magnitude, which gives 1 to 10 for any magnitude of zero
     * or more.
     */
    private int checkMercalliBound(float allAxisAcceleration) {
        int aboveLevel = 0;
        for (int i = 0; i < 10; i++) {
            if (allAxisAcceleration >= mercalliScaleBounds[i]) aboveLevel++;
        }
        return aboveLevel;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    private void calculateValues() {
        // Without a listener the reading is dropped.
        if (detectorEventsListener != null) {
            detectorEventsListener.onMagnetometerDataChanged(magnetometerData);
        }
    }

    public void setDetectorEventsListener(DetectorEventsListener detectorEventsListener) {
        this.detectorEventsListener = detectorEventsListener;
    }


}
