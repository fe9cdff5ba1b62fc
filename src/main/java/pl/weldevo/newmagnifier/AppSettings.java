/*
 * Keeps one process-wide settings object that is read from the Paper key-value store on first
 * access and written back by most setters. getInstance creates and loads it lazily, so every
 * accessor works on the same AppSettingsData. A saving setter writes the whole object under one
 * key, while setServiceActive only changes memory until some later saving setter runs.
 */
package pl.weldevo.newmagnifier;

import io.paperdb.Paper;

public class AppSettings {

    private static final String SETTINGS_KEY = "settingsMagnifier";
    private static AppSettings instance;
    private AppSettingsData appSettingsData;

    //------------------------------------------------------------------------------------------//

    public static AppSettings getInstance() {
        // Lazy and unsynchronized; load must run before any accessor, because appSettingsData
        // stays null until it does.
        if (instance == null) {
            instance = new AppSettings();
            instance.load();
        }
        return instance;
    }
    //------------------------------------------------------------------------------------------//

    // Private - read value from reference
    private void load() {
        // When nothing is stored under the key, the fresh AppSettingsData with its field defaults
        // is used.
        appSettingsData = Paper.book().read(SETTINGS_KEY, new AppSettingsData());
    }

    // Private - write value from reference
    private void save() {
        Paper.book().write(SETTINGS_KEY, appSettingsData);
    }

    //------------------------------------------------------------------------------------------//

    public boolean isDialogEnabled(int dialogNo) {
        // An index past the array end counts as enabled, so with four flags dialogNo 5 returns
        // true; otherwise a dialog is enabled unless its disable flag is set.
        return appSettingsData.disableDialogs.length <= dialogNo || ! appSettingsData.disableDialogs[dialogNo];
    }

    public void setCalibrationArg(int calibrationArg){
        appSettingsData.calibrationArg = calibrationArg;
        save();
    }

    public int getCalibrationArg() { return appSettingsData.calibrationArg; }

    public boolean getServiceActive() { return appSettingsData.serviceActive; }

    /**
     * No save here, so this value is lost when the process ends unless a later saving setter
     * writes the whole object.
     */
    public void setServiceActive(boolean service) { appSettingsData.serviceActive = service; }

    public void setSound(boolean value) { appSettingsData.sound = value; save();}

    public boolean getSound() { return appSettingsData.sound; }

    public void setVibration(boolean value) { appSettingsData.vibration = value; save(); }

    public boolean getVibration() { return appSettingsData.vibration; }
}
