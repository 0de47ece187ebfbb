/*
 * Starts or stops the floating head service when its checkbox is toggled. Starting goes through
 * the settings fragment's static starter, which skips a service that is already running.
 */
package com.lorvovia.screenonoffpro;

import android.content.Intent;
import android.preference.Preference;

import com.lorvovia.servicespro.PowerHeadService;

final class ChatHeadChangeListener implements Preference.OnPreferenceChangeListener
{
    final SettingsFragment fragment;

    ChatHeadChangeListener(SettingsFragment f)
    {
        this.fragment = f;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue)
    {
        // Only a true Boolean starts the service; false, null or a non-Boolean value all stop it.
        if(newValue != null && newValue instanceof Boolean && (boolean) newValue)
        {
            SettingsFragment.startChatHeadService();
        }
        else
            MainActivity.appContext.stopService(new Intent(MainActivity.appContext, PowerHeadService.class));

        return true;
    }
}
