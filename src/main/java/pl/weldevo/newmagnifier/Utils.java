package pl.weldevo.newmagnifier;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * The dialogs numbered in Const; the store link and the version come from the stopwatch's Utils.
 */
class Utils extends pl.weldevo.timerstopper.Utils {

    /**
     * Shows the dialog of the given Const number while AppSettings has it enabled.
     */
    static void showDialog(int number, Activity activity) {
        if (!AppSettings.getInstance().isDialogEnabled(number)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setPositiveButton(R.string.close, null);
        switch (number) {
            case Const.ABOUT_DIALOG:
                builder.setTitle(R.string.magnifier_name).setMessage(activity.getString(R.string.version, versionName(activity)));
                break;
            case Const.RATE_US_DIALOG:
                builder.setView(activity.getLayoutInflater().inflate(R.layout.rate_us, null));
                break;
            case Const.HELP_DIALOG:
                builder.setMessage(R.string.help_magnifier);
                break;
            default:
                return;
        }
        builder.show();
    }
}
