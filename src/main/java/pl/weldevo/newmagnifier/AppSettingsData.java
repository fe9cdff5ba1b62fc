/*
 * Settings values that get persisted; the field initializers are the defaults used on first run.
 */
package pl.weldevo.newmagnifier;

class AppSettingsData {

    public final boolean[] disableDialogs = new boolean[Const.DIALOGS_COUNTER];
    public boolean vibration = true;
    public boolean sound = true;
    public int calibrationArg = 0;
    public boolean serviceActive = false;
}
