/*
 * Shows the preference screen from XML on a black background and registers itself as change and
 * click listener on each top-level preference. Changes to vibration and sound are parsed as
 * integer strings and saved through AppSettings. Every change and click key is then passed on to
 * the optional CustomPreferenceListener.
 */
package pl.weldevo.timerstopper;

import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;

public class AppSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    
	private CustomPreferenceListener customPreferenceListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.user_settings_stopwatch);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Preference prefItem;
		view.setBackgroundColor(Color.BLACK);
		PreferenceScreen preferenceScreen = getPreferenceScreen();
		
		for (int i=0;i<preferenceScreen.getPreferenceCount();i++) {
			prefItem = preferenceScreen.getPreference(i);
			prefItem.setOnPreferenceChangeListener(this);
			prefItem.setOnPreferenceClickListener(this);
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String prefKey = preference.getKey();
		switch (prefKey)
		{
			case "vibration":
			{
				int value;
				try {
					// Zero turns the setting off and any other integer, such as "2", turns it on;
					// a non-numeric string breaks out and leaves the setting unchanged.
					value = Integer.parseInt((String) newValue);
				}
				catch (NumberFormatException e) {
					break;
				}
				if (value == 0)
				{
					AppSettings.getInstance().setVibration(false);
				} else
				{
					AppSettings.getInstance().setVibration(true);
				}
				break;
			}
			case "sound":
			{
				int value;
				try {
					value = Integer.parseInt((String) newValue);
				}
				catch (NumberFormatException e) {
					break;
				}
				if (value == 0)
				{
					AppSettings.getInstance().setSound(false);
				} else
				{
					AppSettings.getInstance().setSound(true);
				}
				break;
			}
		}
		if(customPreferenceListener != null) {
			customPreferenceListener.onPreferenceChange(preference.getKey());
		}
		// Returning true lets the preference keep the new value even when parsing failed.
		return true;
	}
	
	public void setCustomPreferenceListener(CustomPreferenceListener customPreferenceListener) {
		this.customPreferenceListener = customPreferenceListener;
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Without a listener every click is reported as unhandled.
		return customPreferenceListener != null && customPreferenceListener.onPreferenceClick(preference.getKey());
	}
}
