package com.galmetia.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.galmetia.utils.AppHelpers;

import java.util.Calendar;
import java.util.Date;

/**
 * A date picker that starts at the date given in "DefaultDateForPicker" (as shown in the app, or
 * today when empty), keeps within "MinDateForPicker" and "MaxDateForPicker" when given, and hands
 * the chosen date to its listener with the id of the field that asked ("SenderIdDateForPicker").
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public interface DateSetListener {
        void onDateSet(Date date, int senderId);
    }

    private DateSetListener dateSetListener;

    public void setDateSetListener(DateSetListener listener) {
        this.dateSetListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Missing arguments act as an empty bundle, so all defaults apply.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        Calendar calendar = Calendar.getInstance();
        String defaultDate = args.getString("DefaultDateForPicker", "");
        // When no date results, the calendar keeps today.
        Date date = defaultDate.isEmpty() ? null : AppHelpers.parseActualDate(getActivity(), defaultDate);
        if (date != null) calendar.setTime(date);

        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // containsKey keeps a missing limit from being read as 0, which getLong returns by
        // default.
        if (args.containsKey("MinDateForPicker"))
            dialog.getDatePicker().setMinDate(args.getLong("MinDateForPicker"));
        if (args.containsKey("MaxDateForPicker"))
            dialog.getDatePicker().setMaxDate(args.getLong("MaxDateForPicker"));
        return dialog;
    }

    @Override
    public void onDateSet(android.widget.DatePicker view, int year, int month, int dayOfMonth) {
        // With no listener the choice is dropped.
        if (dateSetListener == null) return;
        Calendar calendar = Calendar.getInstance();
        // The month is 0-based as the picker gives it; the time of day stays that of now.
        calendar.set(year, month, dayOfMonth);
        // Without arguments the sender id is 0.
        dateSetListener.onDateSet(calendar.getTime(), getArguments() != null ? getArguments().getInt("SenderIdDateForPicker") : 0);
    }
}
