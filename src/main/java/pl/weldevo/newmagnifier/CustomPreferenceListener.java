package pl.weldevo.newmagnifier;

/**
 * Receives change and click events forwarded by the preferences fragment.
 */
interface CustomPreferenceListener {
    /**
     * Called with the key of the changed preference.
     */
    void onPreferenceChange(String key);
    /**
     * Returns true when the click was handled.
     */
    boolean onPreferenceClick(String key);
}
