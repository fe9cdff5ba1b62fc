package pl.weldevo.newvibrometer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * The dialogs numbered in Const and the reading that calibration starts from; the store link and
 * the version come from the stopwatch's Utils.
 */
class Utils extends pl.weldevo.timerstopper.Utils {

    private static float richterValue;
    private static float mercalliValue;

    /**
     * Keeps the latest reading for the calibrate dialog.
     */
    static void setCalibrationValue(float richter, float mercalli) {
        richterValue = richter;
        mercalliValue = mercalli;
    }

    /**
     * Shows the dialog of the given Const number while AppSettings has it enabled.
     */
    static void showDialog(int number, final Activity activity) {
        if (!AppSettings.getInstance().isDialogEnabled(number)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setPositiveButton(R.string.close, null);
        switch (number) {
            case Const.ABOUT_DIALOG:
                builder.setTitle(R.string.vibrometer_name).setMessage(activity.getString(R.string.version, versionName(activity)));
                break;
            case Const.RATE_US_DIALOG:
                builder.setView(activity.getLayoutInflater().inflate(R.layout.rate_us, null));
                break;
            case Const.HELP_DIALOG:
                builder.setMessage(R.string.help_vibrometer);
                break;
            case Const.CALIBRATE_DIALOG:
                builder.setMessage(activity.getString(R.string.calibrate_text, richterValue, mercalliValue))
                        .setNegativeButton(R.string.calibrate, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                calibrate(activity);
                            }
                        });
                break;
            case Const.INFO_NO_MAGNETIC_SENSOR:
                builder.setMessage(R.string.no_sensor_text);
                break;
            default:
                return;
        }
        builder.show();
    }

    /**
     * Makes the present reading the scale's lowest value (I), which is 1; before the first reading
     * (still 0) the scale stays as it is.
     */
    private static void calibrate(Activity activity) {
        if (mercalliValue == 0) {
            return;
        }
        float calibrationArg = AppSettings.getInstance().getCalibrationArg() + mercalliValue - 1;
        AppSettings.getInstance().setCalibrationArg(calibrationArg);
        activity.sendBroadcast(new Intent(DetectorManager.ACTION_CALIBRATION)
                .putExtra(DetectorManager.CALIBRATION_ARG, calibrationArg));
    }
}
