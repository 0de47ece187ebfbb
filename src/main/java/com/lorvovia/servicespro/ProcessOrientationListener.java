/*
 * Sorts the device tilt reported by the orientation sensor into landscape, upside down or neither,
 * and stores the result in flags on the shared process object. It also locks the screen when the
 * device turns upside down while the optimizationPocket preference is on. Readings arrive at the
 * UI sensor rate, and only after the listener has been enabled.
 */
package com.lorvovia.servicespro;

import android.content.Context;
import android.hardware.SensorManager;
import android.os.Build;
import android.view.OrientationEventListener;

final class ProcessOrientationListener extends OrientationEventListener {
    final MyServiceProcess process;

    ProcessOrientationListener(MyServiceProcess process, Context context) {
        super(context, SensorManager.SENSOR_DELAY_UI);
        this.process = process;
    }

    @Override
    public final void onOrientationChanged(int orientation) {
        // The block is skipped only when the sensor reports ORIENTATION_UNKNOWN (-1, device lying
        // flat) while isLandscape is already true, so the last landscape reading stays. In any
        // other case -1 matches no range and reaches the last branch, which clears both flags.
        if (orientation != ORIENTATION_UNKNOWN || !process.isLandscape) {

                // tell device orientation
                if (orientation >= 215 && orientation < 300) {
                    process.isLandscape = true;
                    process.isRotated180 = false;
                } else if (orientation >= 60 && orientation < 145) {
                    process.isLandscape = true;
                    process.isRotated180 = false;
                } else if (orientation >= 145
                        && orientation < 215) {
                    process.isLandscape = false;
                    process.isRotated180 = true;

                    // If the phone is upside
                    // down.. and the
                    // optimizationPocket pref is set to
                    // on.. lock the
                    // screen
                    if (process
                            .getBoolPreference("optimizationPocket")) {
                        // The lock happens only while the screen is on, so repeated readings while
                        // the phone stays upside down with the screen already off do nothing more.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                            if (process.powerManager
                                    .isScreenOn()) {
                                process.lockScreen();
                            }
                        } else {
                            if (process.powerManager
                                    .isInteractive()) {
                                process.lockScreen();
                            }
                        }

                    }
                } else {
                    process.isLandscape = false;
                    process.isRotated180 = false;
                }
        }
    }
}
