/*
 * Lets the process's wake lock stay held for process.timeout more milliseconds by sleeping on the
 * running thread, then releases it if it is still held.
 */
package com.lorvovia.servicespro;

/** WakeLock releaser **/
final class WakeLockReleaser implements Runnable {
    final MyServiceProcess process;

    WakeLockReleaser(MyServiceProcess process) {
        this.process = process;
    }

    @Override
    public final void run() {
        try {
            // An interrupt during the sleep jumps to the catch block and leaves the lock held.
            Thread.sleep(process.timeout);
            // check again to see if it is still held
            if (process.wakeLock != null) {
                // release on a lock that is no longer held throws, so isHeld is checked after the
                // wait.
                if (process.wakeLock.isHeld()) {
                    process.wakeLock.release();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
