/*
 * Reacts to broadcasts by starting MyServiceProcess in a way that depends on the intent's action.
 * Boot, wakeup and stop actions only act when the "switchEnable" preference is true; the restart
 * action always acts. Each action is tested in its own if, not an else-if chain. The wakeup action
 * sends two start requests: sleep mode on, then sleep mode off after a pause. The stop action
 * sends only the sleep-on request.
 */
package com.lorvovia.servicespro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class BroadcastReceiverAction extends BroadcastReceiver {

    /**
     * Returns false both when the key is absent and when reading fails, so the gated actions stay
     * disabled unless the switch was saved as true.
     */
    private static boolean getBoolPreference(Context context, String id) {
        boolean value;

        try {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            value = pref.getBoolean(id, false);
        } catch (Exception error) {
            value = false;
        }

        return value;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if(intent != null) {

            final String action = intent.getAction();

            if(action != null) {

                if(Intent.ACTION_BOOT_COMPLETED.equals(action)) {

                    if (getBoolPreference(context,"switchEnable")) {

                        Intent serviceIntent = new Intent(context, MyServiceProcess.class);

                        context.startService(serviceIntent);

                    }
                }

                // restart the service regardless of the enable switch
                if("android.intent.action.ACTION_RESTART_SERVICE".equals(action)) {

                    Intent serviceIntent = new Intent(context, MyServiceProcess.class);

                    context.startService(serviceIntent);

                }

                if("android.intent.action.ACTION_WAKEUP_SERVICE_REAL_TIME".equals(action)) {

                    if (getBoolPreference(context,"switchEnable")) {

                        try {

                            // The same Intent is reused for both requests. The second putExtra
                            // replaces the value under the same key instead of adding a new one.
                            Intent serviceIntent = new Intent(context, MyServiceProcess.class);

                            // first start the service in sleep mode
                            serviceIntent.putExtra("extraSleepService", true);

                            context.startService(serviceIntent);

                            // The 800 ms pause runs on the thread delivering the broadcast, so
                            // onReceive returns only after both requests are sent.
                            Thread.sleep(800);

                            // then start it again with sleep mode cleared
                            serviceIntent.putExtra("extraSleepService", false);

                            context.startService(serviceIntent);

                        } catch (InterruptedException e) {

                            e.printStackTrace();

                        }
                    }
                }


                if ("android.intent.action.ACTION_STOP_SERVICE".equals(action)){

                    if (getBoolPreference(context,"switchEnable")) {


                        Intent serviceIntent = new Intent(context, MyServiceProcess.class);

                        // No second request follows to clear this flag, so the service's last
                        // received sleep extra stays true.
                        serviceIntent.putExtra("extraSleepService", true);

                        context.startService(serviceIntent);

                    }
                }
            }
        }
    }
}
