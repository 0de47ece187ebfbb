package com.lorvovia.screenonoffpro;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device administrator that lets the services lock the screen with lockNow.
 */
public final class TurnOffReceiver extends DeviceAdminReceiver
{
}
