/*
 * Checks MainActivity's startup under Robolectric. The fragment placed in android.R.id.content
 * must define every key in KEYS. The device-admin request for TurnOffReceiver must be sent when
 * that admin is inactive and must not be sent when it is active.
 */
package com.lorvovia.screenonoffpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * Every key the settings screen is expected to define. A missing one fails with that key as
     * the message.
     */
    private static final String[] KEYS = {"switchEnable", "optimization", "optimizationCover",
            "optimizationNoneCover", "optimizationPocket", "listChooseMode", "doubleTap",
            "doubleTapTurnOff", "executeApps", "exceptCategory", "exceptListSwitch", "exceptList",
            "advance", "showChatHead", "disableInLandscape", "playSound", "vibrate", "timeOut",
            "timeOutOn", "timeOutOff", "sleep", "sleepTimeEnable", "chooseStartTime", "chooseStopTime"};

    @Test
    public void opensTheSettingsScreenAndAsksForDeviceAdmin()
    {
        // setupActivity runs the lifecycle through to a visible activity, so onCreate's fragment
        // commit and admin request have both happened.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        for(String key : KEYS)
            assertNotNull(key, fragment.findPreference(key));

        // The admin request is expected to be the first activity the shadow recorded.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        // The extra must name this app's TurnOffReceiver, the component whose isAdminActive
        // onCreate checks.
        assertEquals(new ComponentName(activity, TurnOffReceiver.class),
                request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
    }

    @Test
    public void doesNotAskForDeviceAdminWhenActive()
    {
        Context context = RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Marking the admin active before the activity is built makes isAdminActive true in
        // onCreate, so no activity start is recorded.
        shadowOf(dpm).setActiveAdmin(new ComponentName(context, TurnOffReceiver.class));

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
