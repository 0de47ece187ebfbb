/*
 * Moves the service's floating overlay window with the finger, and treats a quick press and
 * release as a request to lock the screen. On ACTION_DOWN the listener records the time, the
 * window's position and the raw touch point. Each ACTION_MOVE writes an offset position into the
 * service's shared layout parameters and position fields, then pushes it to the window manager.
 * ACTION_UP measures how long the touch lasted. The down event must be consumed, or the move and
 * up events of the same gesture are not delivered here.
 */
package com.lorvovia.servicespro;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.lorvovia.screenonoffpro.TurnOffReceiver;

import java.util.Calendar;

final class OverlayDragTouchListener implements View.OnTouchListener {
    final PowerHeadService service;
    OverlayDragTouchListener(PowerHeadService service){
        super();
        this.service=service;

    }
    /**
     * These are snapshots taken on ACTION_DOWN, and every move is computed from them rather than
     * from the previous move, so truncation to int does not build up over a long drag.
     */
    private float startTouchX;
    private float startTouchY;
    private int startWindowX;
    private int startWindowY;
    private long startTime;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, final MotionEvent event) {
        try {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startTime = Calendar.getInstance().getTimeInMillis();
                    startWindowX = service.layoutParams.x;
                    startWindowY = service.layoutParams.y;
                    startTouchX = event.getRawX();
                    startTouchY = event.getRawY();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // New position is the window start plus the finger delta; a window at 100
                    // touched at 500 and dragged to 540 moves to 140.
                    service.posX = (int) (startWindowX + event.getRawX() - startTouchX);
                    service.posY = (int) (startWindowY + event.getRawY() - startTouchY);
                    // The layout params object is the one the window was added with, so changing x
                    // and y and then calling updateViewLayout moves the window.
                    service.layoutParams.x = service.posX;
                    service.layoutParams.y = service.posY;
                    service.windowManager.updateViewLayout(service.overlayView, service.layoutParams);
                    return true;
                case MotionEvent.ACTION_UP:
                    // The duration is counted from ACTION_DOWN, so a drag that lasts 150 ms or
                    // more never locks. For example, down at 1000 and up at 1120 gives 120, which
                    // locks.
                    final long duration = Calendar.getInstance().getTimeInMillis() - startTime;
                    // a short tap locks the screen
                    if (duration < 150) {
                        // onCreate leaves the policy manager and admin component null, and
                        // lockScreen reads both from the service, so they are filled in here
                        // first.
                        service.adminComponent = new ComponentName(service.context, TurnOffReceiver.class);
                        service.devicePolicyManager = (DevicePolicyManager) service.context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                        PowerHeadService.lockScreen(service);
                    }
                    return true;
            }
        } catch (Exception e) {
        }
        // Reached for any other action, such as ACTION_CANCEL, or after an exception is swallowed;
        // it tells the view the event was not handled.
        return false;
    }
}
