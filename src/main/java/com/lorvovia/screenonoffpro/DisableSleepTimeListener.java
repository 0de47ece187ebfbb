/*
 * Stores the inverse of the master enable switch as "disableSleepTimeByUser": turning the switch
 * off saves true, and turning it on saves false. A non-Boolean value saves nothing, and the change
 * is always accepted.
 */
package com.lorvovia.screenonoffpro;

import android.preference.Preference;

final class DisableSleepTimeListener implements Preference.OnPreferenceChangeListener
{
    final SettingsFragment fragment;

    DisableSleepTimeListener(SettingsFragment f)
    {
        this.fragment = f;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue)
    {
        if(newValue instanceof Boolean)
            MainActivity.saveBooleanPreference("disableSleepTimeByUser", !((boolean) newValue));

        return true;
    }
}
