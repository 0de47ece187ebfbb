/*
 * OK handler of the usage-access dialog, which opens the system usage access settings screen in a
 * new task. The dialog stays open until the fragment's onResume closes it once access is granted.
 */
package com.lorvovia.screenonoffpro;

import android.content.DialogInterface;
import android.content.Intent;

final class UsageAccessClickListener implements DialogInterface.OnClickListener
{
    final SettingsFragment fragment;

    UsageAccessClickListener(SettingsFragment f)
    {
        this.fragment = f;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        Intent i = new Intent("android.settings.USAGE_ACCESS_SETTINGS");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        fragment.startActivity(i);
    }
}
