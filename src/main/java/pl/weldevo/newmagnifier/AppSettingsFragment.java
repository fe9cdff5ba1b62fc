/*
 * Shows the preference screen from the XML resource on a black background and routes its events.
 * Every top-level preference gets this fragment as its change and click listener. Sound and
 * vibration changes are parsed from string values and written into AppSettings. Each change key
 * and click key is then passed on to the optional CustomPreferenceListener.
 */
package pl.weldevo.newmagnifier;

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
        addPreferencesFromResource(R.xml.user_settings_magnifier);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(Color.BLACK);

        PreferenceScreen preferenceScreen = getPreferenceScreen();

        // Set preference change and click listener
        for (int i = 0; i < preferenceScreen.getPreferenceCount(); i++){
            preferenceScreen.getPreference(i).setOnPreferenceChangeListener(this);
            preferenceScreen.getPreference(i).setOnPreferenceClickListener(this);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        switch (preference.getKey()){

            case "vibration":
                int index;
                try {
                    // The list value arrives as a string; "0" turns vibration off and any other
                    // integer turns it on. A non-numeric value leaves the setting unchanged but is
                    // still reported to the listener below.
                    index = Integer.parseInt((String)newValue);
                }
                catch (NumberFormatException e){break;}

                if(index == 0) AppSettings.getInstance().setVibration(false);
                else  AppSettings.getInstance().setVibration(true);
                break;

            case "sound":
                try {
                    // Reuses the index declared in the vibration case and applies the same rule:
                    // "0" means off.
                    index = Integer.parseInt((String)newValue);
                }
                catch (NumberFormatException e){break;}

                if(index == 0) AppSettings.getInstance().setSound(false);
                else   AppSettings.getInstance().setSound(true);
                break;
        }

        if (customPreferenceListener != null) {
            customPreferenceListener.onPreferenceChange(preference.getKey());
        }

        // Returning true lets the preference keep the new value in every case, including one that
        // could not be parsed.
        return true;
    }

    public void setCustomPreferenceListener(CustomPreferenceListener customPreferenceListener) {
        this.customPreferenceListener = customPreferenceListener;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Without a listener, clicks are reported as unhandled, so the default preference click
        // behavior goes ahead.
        return customPreferenceListener != null && customPreferenceListener.onPreferenceClick(preference.getKey());
    }
}
