/*
 * Tracks the phone's call state in flags on the shared process object, and wakes the screen when a
 * call starts ringing while the display is off. Each callback first reads the current screen
 * state. It then sets isCalling and isRinging together, so the pair always reflects the latest
 * known state.
 */
package com.lorvovia.servicespro;

import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

final class ProcessCallStateListener extends PhoneStateListener {
    final MyServiceProcess process;
    ProcessCallStateListener(MyServiceProcess process) {
        super();
        this.process=process;
    }
        @Override
        public final void onCallStateChanged(int state, String incomingNumber) {

            boolean screenOn;

            // isInteractive exists from API 20 on, so isScreenOn is used on KitKat (API 19) and
            // older.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT){
                screenOn = process.powerManager.isScreenOn();
            }else{
                screenOn = process.powerManager.isInteractive();
            }

            // A state value outside these three cases leaves both flags unchanged.
            switch (state) {
                case (TelephonyManager.CALL_STATE_IDLE):
                    // idle
                    process.isCalling = false;
                    process.isRinging = false;
                    break;
                case (TelephonyManager.CALL_STATE_OFFHOOK):
                    // off hook
                    process.isCalling = true;
                    process.isRinging = false;
                    break;
                case (TelephonyManager.CALL_STATE_RINGING):
                    // ringing
                    process.isCalling = true;
                    process.isRinging = true;

                    // turn on the screen for the incoming call
                    if (!screenOn) {
                        process.turnOnScreenNow();
                    }
                    break;
            }

        }
}
