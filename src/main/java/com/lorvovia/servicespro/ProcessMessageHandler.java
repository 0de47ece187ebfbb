/*
 * Turns queued messages into screen actions on the shared process object: what 0 turns the screen
 * off and what 1 turns it on. Each action is skipped when its timeout preference holds the
 * disabling value. Other codes are ignored. Returning false lets the Handler's own handleMessage
 * run as well.
 */
package com.lorvovia.servicespro;

import android.os.Handler;
import android.os.Message;

final class ProcessMessageHandler implements Handler.Callback {
    final MyServiceProcess process;
    ProcessMessageHandler(MyServiceProcess process) {
        this.process=process;
        }
    @Override
    public final boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                // 8668 disables this timeout
                if (process.getTimeOutPreference("timeOutOff") != 8668) {
                    MyServiceProcess.turnOffScreen(process);
                }
                break;
            case 1:
                // 8668 disables this timeout
                if (process.getTimeOutPreference("timeOutOn") != 8668) {
                    MyServiceProcess.turnOnScreen(process);
                }
                break;
            default:
                break;
        }
        return false;
    }
}
