/*
 * Detects a double tap from the down times of touch events delivered to a view. When the
 * doubleTapTurnOff preference is on and the home screen is in front, it locks the screen.
 * Returning false leaves every event for the view's own handling.
 */
package com.lorvovia.servicespro;

import android.view.MotionEvent;
import android.view.View;

final class ProcessTouchListener implements View.OnTouchListener {
    final MyServiceProcess process;
    ProcessTouchListener(MyServiceProcess process) {
        this.process=process;
    }
        @Override
        public final boolean onTouch(View v, MotionEvent event) {
            // Lock the screen on a double tap if the doubleTapTurnOff
            // preference is on.
            if (!(event
                    .getDownTime() - process.lastTime <= process.doubleTapInterval)) {
                // now set new lastTime
                process.lastTime = event.getDownTime();
            } else {
                if (process.getBoolPreference("doubleTapTurnOff")) {
                    if (MyServiceProcess.isHomeScreenOnTop(process)) {
                        process.lockScreen();
                    }
                }
            }
            return false;
        }
}
