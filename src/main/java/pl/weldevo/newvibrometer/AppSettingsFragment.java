/*
 * Shows the preferences from the user_settings_vibro resource and routes their changes and clicks.
 * Changes to sensor precision and chart refresh rate are parsed and saved through AppSettings
 * before the optional CustomPreferenceListener is told the key. Clicks are passed straight to that
 * listener, which decides whether they count as handled.
 */
package pl.weldevo.newvibrometer;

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
        addPreferencesFromResource(R.xml.user_settings_vibro);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(Color.BLACK);
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        //bind on change listeners
        for (int i = 0; i < preferenceScreen.getPreferenceCount(); i++) {
            preferenceScreen.getPreference(i).setOnPreferenceChangeListener(this);
            preferenceScreen.getPreference(i).setOnPreferenceClickListener(this);
        }

    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        switch (preference.getKey()) {
            case "sensor_precision":
                try {
                    // List values arrive as strings; a value that fails to parse is dropped
                    // silently and nothing is saved.
                    AppSettings.getInstance().setSensorSensitivity(Integer.parseInt((String) newValue));
                } catch (NumberFormatException e) {
                    //NOP
                }
                break;

            case "chart_refresh_rate":
                try {
                    // The string is read as an ordinal of GraphRefreshRate, so "0" selects its
                    // first constant.
                    AppSettings.getInstance().setGraphRefreshRate(GraphViewManager.GraphRefreshRate.values()[Integer.parseInt((String) newValue)]);
                } catch (NumberFormatException e) {
                    //NOP
                }
                break;

        }

        if (customPreferenceListener != null) {
            customPreferenceListener.onPreferenceChange(preference.getKey());
        }

        // Returning true lets the preference keep the new value, even when parsing failed above.
        return true;
    }

    public void setCustomPreferenceListener(CustomPreferenceListener customPreferenceListener) {
        this.customPreferenceListener = customPreferenceListener;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {

        // Without a listener, every click is reported as unhandled.
        return customPreferenceListener != null && customPreferenceListener.onPreferenceClick(preference.getKey());
    }


}
