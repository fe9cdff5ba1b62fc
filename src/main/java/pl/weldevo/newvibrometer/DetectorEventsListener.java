/*
 * Receives each reading that SensorEventManager reports.
 */
package pl.weldevo.newvibrometer;

interface DetectorEventsListener {

    void onMagnetometerDataChanged(float magneticFieldValue);
}
