/*
 * Opens a TimePickerFragment tagged "timeOutOff" when the stop time entry is tapped. Returning
 * false leaves the click unconsumed, so the preference's default handling still runs.
 */
package com.lorvovia.screenonoffpro;

import android.preference.Preference;

final class StopTimeClickListener implements Preference.OnPreferenceClickListener
{
    final SettingsFragment fragment;

    StopTimeClickListener(SettingsFragment f)
    {
        this.fragment = f;
    }

    @Override
    public final boolean onPreferenceClick(Preference p)
    {
        TimePickerFragment timePicker = new TimePickerFragment();
        timePicker.show(this.fragment.getFragmentManager(), "timeOutOff");

        return false;
    }
}
