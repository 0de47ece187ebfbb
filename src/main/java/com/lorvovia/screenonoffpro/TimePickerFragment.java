/*
 * Shows a time picker that starts at the device's current time and, once the user confirms, saves
 * the chosen hour and minute as integer preferences in MainActivity.preferences. The fragment's
 * tag picks the key pair: "timeOutOn" saves to the shutdown keys and "timeOutOff" to the wakeup
 * keys. With any other tag, nothing is saved.
 */
package com.lorvovia.screenonoffpro;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;

public final class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    /**
     * apply() queues the write without waiting for the result. Any exception while editing is
     * swallowed, so a failed save leaves the old value in place.
     */
    private static void saveIntPreference(String key, int value) {

        try {

            SharedPreferences.Editor editor = MainActivity.preferences.edit();

            editor.putInt(key, value);

            editor.apply();

        } catch (Exception e) {

            // failures while saving are ignored

        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // use the current time of the device as initial values
        final Calendar cal = Calendar.getInstance();

        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);

        // follow the device's 12h/24h setting
        return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public final void onTimeSet(TimePicker view, int hourOfDay, int minute) {

        // hourOfDay is always 0–23, even when the dialog shows a 12-hour clock, so 7 PM is stored
        // as 19.
        if (getTag().equals("timeOutOn")) {

            saveIntPreference("hourShutdown", hourOfDay);
            saveIntPreference("minuteShutdown", minute);

        } else if (getTag().equals("timeOutOff")) {

            saveIntPreference("hourWakeup", hourOfDay);
            saveIntPreference("minuteWakeup", minute);

        }
    }
}
