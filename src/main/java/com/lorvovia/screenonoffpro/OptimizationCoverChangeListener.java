/*
 * Other half of the cover switch pair. Turning cover optimization on clears the no-cover switch
 * and the pocket checkbox, and turning it off re-checks no-cover, so exactly one of the two
 * switches is checked after any toggle.
 */
package com.lorvovia.screenonoffpro;

import android.preference.Preference;

final class OptimizationCoverChangeListener implements Preference.OnPreferenceChangeListener
{
    final SettingsFragment fragment;

    OptimizationCoverChangeListener(SettingsFragment f)
    {
        this.fragment = f;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue)
    {
        if(newValue instanceof Boolean && (boolean) newValue)
        {
            fragment.optimizationNoneCoverSwitch.setChecked(false);

            fragment.pocketCheck.setChecked(false);
        }
        else
            fragment.optimizationNoneCoverSwitch.setChecked(true);

        return true;
    }
}
