/*
 * Shared constants: a log tag, dialog indices used with AppSettings, the microtesla unit string
 * and a cap on chart points.
 */
package pl.weldevo.newvibrometer;

class Const {

    public static final String TAG = "Halvorsen";
    public static final boolean isSamsung = false;

    //Dialogs
    public static final int DIALOGS_COUNTER = 4;
    public static final int ABOUT_DIALOG = 0;
    public static final int RATE_US_DIALOG = 1;
    public static final int HELP_DIALOG = 3;
    public static final int CALIBRATE_DIALOG = 2;
    /**
     * 5 lies beyond DIALOGS_COUNTER, so AppSettings always reports this dialog as enabled.
     */
    public static final int INFO_NO_MAGNETIC_SENSOR = 5;

    public static final String uTesla = "µT";

    public static final int CHART_MAX_DATA_POINTS_COUNT = 45;
}
