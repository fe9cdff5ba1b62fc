/*
 * Receives preference events by key; a click returns whether it was handled.
 */
package pl.weldevo.timerstopper;

interface CustomPreferenceListener {
	boolean onPreferenceClick(String key);
	void onPreferenceChange(String key);
}
