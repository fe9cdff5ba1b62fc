/*
 * Holds the saved settings; the field initializers are the defaults used when nothing is saved.
 */
package pl.weldevo.timerstopper;

class AppSettingsData {
	public final boolean[] disableDialogs = new boolean[Const.DIALOGS_COUNTER];
	public boolean vibration = true;
	public boolean sound = true;
	public int calibrationArg = 0;
	public boolean serviceActive = false;
}
