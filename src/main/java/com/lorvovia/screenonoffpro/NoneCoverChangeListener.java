/*
 * Keeps the cover and no-cover optimization switches exclusive, and shows a dialog with an
 * animated demo when no-cover is turned on. The dialog and its AnimationDrawable are built once,
 * kept in the fragment and in MainActivity, and reused on later toggles.
 * CoverDialogDismissListener stops the animation when the dialog is cancelled.
 */
package com.lorvovia.screenonoffpro;

import android.app.AlertDialog;
import android.graphics.drawable.AnimationDrawable;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

final class NoneCoverChangeListener implements Preference.OnPreferenceChangeListener
{
    final SettingsFragment fragment;

    NoneCoverChangeListener(SettingsFragment f)
    {
        this.fragment = f;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue)
    {
        // Turning no-cover off turns cover back on, so one of the two stays selected.
        if(newValue instanceof Boolean && (boolean) newValue)
        {
            // Any exception or OutOfMemoryError in this block is swallowed, and the change is
            // still accepted.
            try
            {
                // setChecked does not call the other switch's change listener, so the two
                // listeners do not trigger each other.
                fragment.optimizationCoverSwitch.setChecked(false);

                try
                {
                    // The dialog is built on first use and rebuilt whenever either the dialog or
                    // the shared animation is null.
                    if(fragment.coverDialog == null || MainActivity.animationDrawable == null)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());

                        LayoutInflater layoutInflater = fragment.getActivity().getLayoutInflater();
                        ImageView imageView;

                        builder.setTitle(R.string.optimization_none_cover_title);

                        View v = layoutInflater.inflate(R.layout.popup_none_cover, null);

                        builder.setView(v)
                                // Add action buttons
                                .setNegativeButton(android.R.string.cancel, new CoverDialogDismissListener(fragment));

                        if(v != null)
                        {
                            imageView = v.findViewById(R.id.imageView);
                            if(imageView != null)
                            {
                                imageView.setBackgroundResource(R.drawable.none_cover_anim);

                                MainActivity.animationDrawable = (AnimationDrawable) imageView.getBackground();

                                if(MainActivity.animationDrawable != null)
                                    MainActivity.animationDrawable.start();
                            }
                        }

                        fragment.coverDialog = builder.create();
                    }

                    if(!fragment.coverDialog.isShowing())
                    {
                        // The dialog is shown only when the animation exists; without one the
                        // switch still turns on, but no dialog appears.
                        if(MainActivity.animationDrawable != null)
                        {
                            MainActivity.animationDrawable.start();

                            fragment.coverDialog.show();
                        }
                    }
                }
                catch(Exception e)
                {
                }
            }
            catch(OutOfMemoryError | Exception e)
            {
            }
        }
        else
            fragment.optimizationCoverSwitch.setChecked(true);

        return true;
    }
}
