/*
 * Dialog indices into the disable-flag array, whose length is DIALOGS_COUNTER, plus one fixed
 * boolean flag.
 */
package pl.weldevo.newmagnifier;

class Const {
    public static final int ABOUT_DIALOG = 0;
    public static final int RATE_US_DIALOG = 1;
    public static final int CALIBRATE_DIALOG = 2;
    public static final int HELP_DIALOG = 3;
    public static final int DIALOGS_COUNTER = 4;

    public static final boolean isSamsung = false;
}
