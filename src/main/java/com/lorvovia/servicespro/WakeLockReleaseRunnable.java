/*
 * Waits process.timeout milliseconds on the thread running it, then releases the process's wake
 * lock if it is still held.
 */
package com.lorvovia.servicespro;

final class WakeLockReleaseRunnable implements
        Runnable {
    final MyServiceProcess process;
    WakeLockReleaseRunnable(MyServiceProcess process) {
        this.process=process;
    }
        @Override
        public final void run() {
            try {
                // An interrupt during the sleep skips the release.
                Thread.sleep(process.timeout);
                if (process.wakeLock != null
                        && process.wakeLock.isHeld()) {
                    process.wakeLock.release();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
