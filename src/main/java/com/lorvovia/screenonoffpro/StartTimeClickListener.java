/*
 * Opens a TimePickerFragment tagged "timeOutOn" when the start time entry is tapped. Returning
 * false leaves the click unconsumed, so the preference's default handling still runs.
 */
package com.lorvovia.screenonoffpro;

import android.preference.Preference;

final class StartTimeClickListener implements Preference.OnPreferenceClickListener
{
    final SettingsFragment fragment;

    StartTimeClickListener(SettingsFragment f)
    {
        this.fragment = f;
    }

    @Override
    public final boolean onPreferenceClick(Preference p)
    {
        TimePickerFragment timePicker = new TimePickerFragment();
        timePicker.show(this.fragment.getFragmentManager(), "timeOutOn");

        return false;
    }
}
