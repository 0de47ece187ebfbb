/*
 * Handles cancel on the usage-access dialog by closing it and switching off both features that
 * depend on that access.
 */
package com.lorvovia.screenonoffpro;

import android.content.DialogInterface;

final class ConditionsCancelListener implements DialogInterface.OnClickListener
{
    final SettingsFragment fragment;

    ConditionsCancelListener(SettingsFragment f)
    {
        this.fragment = f;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();

        // Unchecking stores false, which reaches the fragment's shared-preference listener while
        // that listener is registered.
        fragment.doubleTapSwitch.setChecked(false);
        fragment.exceptListSwitch.setChecked(false);
    }
}
