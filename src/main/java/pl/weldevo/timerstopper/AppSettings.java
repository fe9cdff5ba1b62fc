/*
 * Keeps app settings as a single lazily created instance whose data is read from the Paper book
 * under one key on first access, falling back to defaults when nothing is saved. The calibration,
 * sound and vibration setters write the whole object back at once; setServiceActive only changes
 * the in-memory copy.
 */
package pl.weldevo.timerstopper;

import io.paperdb.Paper;

public class AppSettings {
	private static final String SETTINGS_KEY = "settingsTimerStopper";
    
    private static AppSettings instance;
    
    public static AppSettings getInstance() {
        if(instance == null) {
        	instance = new AppSettings();
            instance.load();
        }
        return instance;
    }
    
    private AppSettingsData appSettingsData;
    
    private void load() {
        appSettingsData = Paper.book().read(SETTINGS_KEY, new AppSettingsData());
    }
    
    private void save() {
        Paper.book().write(SETTINGS_KEY, appSettingsData);
    }
    
    public boolean isDialogEnabled(int dialogNo) {
    	// Indexes past the end of the array count as enabled, so dialog 5 with four slots returns
    	// true; the index must not be negative.
    	return appSettingsData.disableDialogs.length <= dialogNo || !appSettingsData.disableDialogs[dialogNo];
    }
    
    public void setCalibrationArg(int calibrationArg) {
    	appSettingsData.calibrationArg = calibrationArg;
    	save();
    }
    
    public int getCalibrationArg() {
		return appSettingsData.calibrationArg;
    }
    
    public boolean getServiceActive() {
		return appSettingsData.serviceActive;
    }
    
    public void setServiceActive(boolean service) {
		appSettingsData.serviceActive = service;
    }

	public void setSound(boolean value) {
		appSettingsData.sound = value;
		save();
	}

	public boolean getSound() {
		return appSettingsData.sound;
	}
	public void setVibration(boolean value) {
		appSettingsData.vibration = value;
		save();
	}

	public boolean getVibration() {
		return appSettingsData.vibration;
	}

}
