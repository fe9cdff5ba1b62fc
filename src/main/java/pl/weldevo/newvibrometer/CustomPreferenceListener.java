/*
 * Callback from the settings fragment that hears changed keys and decides whether a click is
 * handled.
 */
package pl.weldevo.newvibrometer;

interface CustomPreferenceListener {

    void onPreferenceChange(String key);

    boolean onPreferenceClick(String key);

}
