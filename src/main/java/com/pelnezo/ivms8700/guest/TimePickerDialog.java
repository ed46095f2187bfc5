/*
 * A dialog with a date picker and a 24-hour time picker. setToNow or setTime fills the pickers
 * first; OK reads both into a Calendar and passes the listener the formatted text and the epoch
 * milliseconds.
 */
package com.pelnezo.ivms8700.guest;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.pelnezo.ivms8700.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Picks a date and a time to the minute; OK hands them on as "yyyy-MM-dd HH:mm" and in
 * milliseconds.
 */
public class TimePickerDialog extends Dialog {
    public interface OnTimeSetListener {
        void onTimeSet(String timeString, long timeInMillis);
    }

    /**
     * One pattern both writes the OK text and parses setTime's input, so text produced on OK can
     * be fed back into setTime.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    private DatePicker datePicker;
    private TimePicker timePicker;
    private OnTimeSetListener listener;

    public TimePickerDialog(Context context) {
        super(context);
        setContentView(R.layout.pelnezo_time_picker_dialog);
        datePicker = (DatePicker) findViewById(R.id.time_picker_date);
        timePicker = (TimePicker) findViewById(R.id.time_picker_time);
        // The 24-hour view matches the HH of the output pattern.
        timePicker.setIs24HourView(true);
        findViewById(R.id.time_picker_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                // DatePicker's month is zero-based, as Calendar's is, so it goes in unchanged;
                // seconds are set to zero.
                calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                        timePicker.getHour(), timePicker.getMinute(), 0);
                // Without this, the milliseconds of the moment getInstance ran would remain, for
                // example 10:05:00.437 instead of 10:05:00.000.
                calendar.set(Calendar.MILLISECOND, 0);
                // With no listener set, OK does nothing, and the dialog is not dismissed in this
                // code.
                if (listener != null) {
                    listener.onTimeSet(format.format(calendar.getTime()), calendar.getTimeInMillis());
                }
            }
        });
    }

    public void setOnTimeSetListener(OnTimeSetListener listener) {
        this.listener = listener;
    }

    public void setToNow() {
        setCalendar(Calendar.getInstance());
    }

    /**
     * Starts the picker from a "yyyy-MM-dd HH:mm" text.
     */
    public void setTime(String timeString) {
        Calendar calendar = Calendar.getInstance();
        // When the text does not parse, the calendar keeps the current time, so the pickers show
        // now.
        try {
            calendar.setTime(format.parse(timeString));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        setCalendar(calendar);
    }

    private void setCalendar(Calendar calendar) {
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(calendar.get(Calendar.MINUTE));
    }
}
