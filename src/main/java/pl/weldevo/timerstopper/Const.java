/*
 * Dialog indices 0 to 3 into the disabled-dialog array, whose length is DIALOGS_COUNTER, plus a
 * build flag.
 */
package pl.weldevo.timerstopper;

class Const {
	public static final int ABOUT_DIALOG = 0;
	public static final int RATE_US_DIALOG = 1;
	public static final int CALIBRATE_DIALOG = 2;
	public static final int HELP_DIALOG = 3;
	public static final boolean isSamsung = false;
	public static final int DIALOGS_COUNTER = 4;
}
