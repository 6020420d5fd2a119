// Stand-in for com.github.jjobes.slidedatetimepicker.SlideDateTimeDialogFragment (not served): a DatePickerDialog
// whose chosen day is followed by a TimePickerDialog; the day and time together go to the picker's listener.
package com.github.jjobes.slidedatetimepicker;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

public class SlideDateTimeDialogFragment extends DialogFragment
        implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    public static final String TAG = "SlideDateTimeDialogFragment";

    // Null when the system made this fragment again after the activity was recreated: nobody listens then.
    SlideDateTimePicker picker;
    private final Calendar calendar = Calendar.getInstance();

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        calendar.setTime(picker == null || picker.initialDate == null ? new Date() : picker.initialDate);
        return new DatePickerDialog(requireContext(), this, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        calendar.set(year, month, dayOfMonth);
        new TimePickerDialog(requireContext(), this, calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(requireContext())).show();
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (picker != null && picker.listener != null) {
            picker.listener.onDateTimeSet(calendar.getTime());
        }
    }
}
