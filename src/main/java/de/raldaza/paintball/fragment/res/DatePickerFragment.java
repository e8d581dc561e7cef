/*
 * Shows a date picker dialog opened at a date the caller supplies, with days before today blocked,
 * and passes the chosen day, month and year to a DateSetListener. setDate must be called before
 * the dialog is created, because onCreateDialog reads the stored date and onDateSet calls the
 * stored listener.
 */
package de.raldaza.paintball.fragment.res;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private DateSetListener listener;

    private Date date;

    /**
     * Both values live only in fields, not in the fragment's arguments. They must be set before
     * onCreateDialog runs.
     */
    public void setDate(Date date, DateSetListener listener) {
        this.date = date;
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.i("paint", "onCreate(" + date.getYear() + "," + date.getMonth() + "," + date.getDay());
        // The Calendar splits the date into the zero-based month and the day of month that
        // DatePickerDialog expects. For example, the third day of the third month gives month 2
        // and day 3. The same Calendar is then reused to compute the minimum date.
        final Calendar c = new GregorianCalendar();
        c.setTime(date);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        final DatePickerDialog dl = new DatePickerDialog(getActivity(), this, year, month, day);
        DatePicker datePicker = dl.getDatePicker();
        // The lower bound is today at midnight, so today itself stays selectable.
        c.setTime(new Date());
        c.add(Calendar.DAY_OF_YEAR, 0);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        datePicker.setMinDate(c.getTimeInMillis());
        return dl;
    }

    /**
     * The dialog delivers month zero-based, and it is passed on unchanged in day, month, year
     * order. So the third day of the third month reaches the listener as (3, 2, year).
     */
    public void onDateSet(DatePicker view, int year, int month, int day) {
        Log.i("paint", "onDateSet(" + year + "," + month + "," + day + ")");
        listener.setDate(day, month, year);
    }

    public static interface DateSetListener {
        public void setDate(int day, int month, int year);
    }
}
