/*
 * Builds an AlertDialog around three NumberPickers. Only OK writes the chosen duration to the
 * DetectorManager's surface manager, and dismissing the dialog leaves endTime as it was.
 */
package pl.weldevo.timerstopper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.NumberPicker;

/**
 * Asks for the timer's duration in hours, minutes and seconds.
 */
public class MyTimePickerDialog {

    /**
     * OK sets the surface manager's endTime in milliseconds.
     */
    public void showTimePickerDialog(Activity activity, final DetectorManager detectorManager) {
        View view = activity.getLayoutInflater().inflate(R.layout.time_picker_dialog, null);
        // The ranges are 0–23 hours and 0–59 minutes and seconds, so the longest duration is
        // 23:59:59.
        final NumberPicker hours = picker(view, R.id.hours_picker, 23);
        final NumberPicker minutes = picker(view, R.id.minutes_picker, 59);
        final NumberPicker seconds = picker(view, R.id.seconds_picker, 59);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.timer)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The 60L makes the sum long arithmetic. For example, 1 h 2 min 3 s gives
                        // (1·60+2)·60+3 = 3723 s, which is 3 723 000 ms.
                        detectorManager.getDetectorSurfaceManager().endTime =
                                ((hours.getValue() * 60L + minutes.getValue()) * 60 + seconds.getValue()) * 1000;
                    }
                })
                .show();
    }

    private NumberPicker picker(View view, int id, int max) {
        NumberPicker picker = (NumberPicker) view.findViewById(id);
        picker.setMinValue(0);
        picker.setMaxValue(max);
        return picker;
    }
}
