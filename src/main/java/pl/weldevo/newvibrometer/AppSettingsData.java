/*
 * Plain data holder that AppSettings reads and writes with Paper; the field initialisers are the
 * values used when nothing is stored yet.
 */
package pl.weldevo.newvibrometer;

class AppSettingsData {
    public GraphViewManager.GraphRefreshRate graphRefreshRate = GraphViewManager.GraphRefreshRate.NORMAL;
    public GraphViewManager.GraphMode graphMode = GraphViewManager.GraphMode.MAGNETIC_FIELD_VALUE;
    public int sensorPrecision = 1;
    public int alarmValue = 55;
    public boolean isSoundAlarmEnabled = true;
    /**
     * Sized by Const.DIALOGS_COUNTER, so only dialog numbers 0 to 3 can be disabled.
     */
    public final boolean[] disableDialogs = new boolean[Const.DIALOGS_COUNTER];
    public boolean isSensorInfoSent = false;
    public boolean gyroscopeOnBoard = true;
    public float calibrationArg;
}
