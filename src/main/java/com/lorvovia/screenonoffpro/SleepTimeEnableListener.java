/*
 * Enables the start and stop time entries to match the sleep-time switch; a null or non-Boolean
 * value disables them. Scheduling itself happens in the fragment's shared-preference listener, not
 * here.
 */
package com.lorvovia.screenonoffpro;

import android.preference.Preference;

final class SleepTimeEnableListener implements Preference.OnPreferenceChangeListener
{
    final SettingsFragment fragment;

    SleepTimeEnableListener(SettingsFragment f)
    {
        this.fragment = f;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue)
    {
        if(newValue != null && newValue instanceof Boolean && (boolean) newValue)
        {
            this.fragment.setSleepTimeItemsEnabled(true);
        }
        else
            this.fragment.setSleepTimeItemsEnabled(false);

        return true;
    }
}
