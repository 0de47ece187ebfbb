package com.lorvovia.screenonoffpro;

import android.preference.Preference;

/**
 * Opens the time picker tagged "timeOutOff". Returning false leaves the click for default
 * handling.
 */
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
        TimePickerFragment fragment = new TimePickerFragment();
        fragment.show(this.fragment.getFragmentManager(), "timeOutOff");

        return false;
    }
}
