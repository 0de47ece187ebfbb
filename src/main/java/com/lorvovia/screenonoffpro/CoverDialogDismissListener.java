/*
 * Cancel handler for the no-cover demo dialog. It stops the shared animation before closing so the
 * animation does not keep running while hidden; a null animation is skipped.
 */
package com.lorvovia.screenonoffpro;

import android.content.DialogInterface;

final class CoverDialogDismissListener implements DialogInterface.OnClickListener
{
    final SettingsFragment fragment;

    CoverDialogDismissListener(SettingsFragment f)
    {
        this.fragment = f;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        if(MainActivity.animationDrawable != null)
            MainActivity.animationDrawable.stop();

        dialog.dismiss();
    }
}
