/*
 * Keeps one AppSettingsData in memory, filled from Paper storage on the first getInstance call,
 * and exposes typed getters and setters over it. Getters read only the in-memory object. Each
 * setter changes one field and then writes the object back, so the stored copy matches the latest
 * set.
 */
package pl.weldevo.newvibrometer;

import io.paperdb.Paper;

/**
 * Process-wide settings stored with Paper under SETTINGS_KEY. Each setter saves the whole data
 * object.
 */
public class AppSettings {

    private static final String SETTINGS_KEY = "settingsVibroMeter";
    private static AppSettings instance;
    private AppSettingsData appSettingsData;

    /**
     * Singleton pattern
     */
    public static AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
            instance.load();
        }
        return instance;
    }

    private void load() {
        // When nothing is stored under the key yet, a new AppSettingsData with its field defaults
        // is used.
        appSettingsData = Paper.book().read(SETTINGS_KEY, new AppSettingsData());
    }

    private void save() {
        Paper.book().write(SETTINGS_KEY, appSettingsData);
    }

    public int getSensorSensitivity() {
        return appSettingsData.sensorPrecision;
    }

    public void setSensorSensitivity(int sensorPrecision) {
        // Only 0 to 3 are accepted; any other value is replaced by 1, the same default that
        // AppSettingsData starts with.
        if (sensorPrecision > 3 || sensorPrecision < 0) //paranoia for breaking preference activity
            sensorPrecision = 1;
        appSettingsData.sensorPrecision = sensorPrecision;
        save();
    }

    public long getGraphRefreshRateValue() {
        return appSettingsData.graphRefreshRate.refreshRateValue;
    }

    public void setGraphRefreshRate(GraphViewManager.GraphRefreshRate refreshRate) {
        appSettingsData.graphRefreshRate = refreshRate;
        save();
    }

    public GraphViewManager.GraphMode getGraphMode() {
        return appSettingsData.graphMode;
    }

    public void setGraphMode(GraphViewManager.GraphMode graphMode) {
        appSettingsData.graphMode = graphMode;
        save();
    }


    public void disableDialog(int dialogNumber) {
        // Numbers at or beyond the array length are ignored and nothing is saved; for example, 5
        // with an array of 4 changes nothing.
        if (appSettingsData.disableDialogs.length > dialogNumber) {
            appSettingsData.disableDialogs[dialogNumber] = true;
            save();
        }
    }

    public boolean isDialogEnabled(int dialogNumber) {
        // Numbers outside the array are reported as enabled, so a dialog numbered 5 can never be
        // switched off.
        return appSettingsData.disableDialogs.length <= dialogNumber ||
                !appSettingsData.disableDialogs[dialogNumber];
    }

    public boolean isSensorInfoSent() {
        return appSettingsData.isSensorInfoSent;
    }

    public void setIsSensorInfoSent(boolean isSensorInfoSent) {
        appSettingsData.isSensorInfoSent = isSensorInfoSent;
        save();
    }

    public float getCalibrationArg() {
        return appSettingsData.calibrationArg;
    }

    public void setCalibrationArg(float calibrationArg) {
        this.appSettingsData.calibrationArg = calibrationArg;
        save();
    }

}
