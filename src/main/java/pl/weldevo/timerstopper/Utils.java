package pl.weldevo.timerstopper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Store links and the dialogs numbered in Const. The other tools' Utils take the store link and
 * the version from here.
 */
public class Utils {

    /**
     * Opens the app's store page, or its web page where no store app answers.
     */
    public static void openMarketLink(Activity activity, String packageName) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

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
                builder.setTitle(R.string.timer_stopper_name).setMessage(activity.getString(R.string.version, versionName(activity)));
                break;
            case Const.RATE_US_DIALOG:
                builder.setView(activity.getLayoutInflater().inflate(R.layout.rate_us, null));
                break;
            case Const.HELP_DIALOG:
                builder.setMessage(R.string.help_stopwatch);
                break;
            default:
                return;
        }
        builder.show();
    }

    public static String versionName(Activity activity) {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
