/*
 * Callback behind the fragment's messageHandler. Message 1, the fragment's load-apps message,
 * opens a blocking progress dialog and starts a LoadAppsRunnable thread, which fills the except
 * list and closes that dialog.
 */
package com.lorvovia.screenonoffpro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

/**
 * Shows a progress dialog and loads the app list on a background thread.
 */
final class MessageCallback implements Handler.Callback
{
    final SettingsFragment fragment;

    MessageCallback(SettingsFragment f)
    {
        this.fragment = f;
    }

    @Override
    public final boolean handleMessage(Message message)
    {
        switch(message.what)
        {
            case 1:
                Activity activity = fragment.getActivity();
                // With no attached activity the message is dropped.
                if(activity != null)
                {
                    // A dialog that is still showing means a load is in progress, so a repeated
                    // message does not start a second thread.
                    if(fragment.loadingDialog == null || !fragment.loadingDialog.isShowing())
                    {
                        fragment.loadingDialog = ProgressDialog.show(activity,
                                fragment.getString(R.string.please_wait),
                                fragment.getString(R.string.loading_all_apps_waiting),
                                true);

                        // Not cancelable, so the dialog stays up until the runnable dismisses it.
                        fragment.loadingDialog.setCancelable(false);

                        Thread thread = new Thread(new LoadAppsRunnable(fragment));
                        thread.start();
                    }
                }
        }
        // Returning false lets the Handler's own handleMessage run as well.
        return false;
    }

}
