/*
 * onCreate fills the static appContext and preferences, and most static helpers read them, so
 * those helpers work only after a MainActivity has been created. getIntPreference and
 * scheduleAlarm take their own Context and have no such need. The fifteen-minute wakeup alarm is
 * built by getWakeupIntent in both scheduleAlarm and removeAlarmNotification, so the two always
 * describe the same alarm.
 */
package com.lorvovia.screenonoffpro;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.lorvovia.servicespro.BroadcastReceiverAction;
import com.lorvovia.servicespro.MyServiceProcess;

/**
 * Launcher activity. It shows the settings screen and asks for the device administrator that
 * lockNow needs. Its static members are shared by the settings screen's classes.
 */
public final class MainActivity extends Activity
{
    /**
     * Set from getApplicationContext in onCreate. removeAlarmNotification relies on it and fails
     * if no activity has been created yet.
     */
    static Context appContext;
    /**
     * The default SharedPreferences, the same object the settings screen saves to.
     */
    static SharedPreferences preferences;
    static AnimationDrawable animationDrawable;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        appContext = getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);

        // Only on first creation. After a recreation the FragmentManager restores the
        // SettingsFragment itself, and replacing it again would build a second one.
        if(savedInstanceState == null)
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();

        ComponentName adminComponent = new ComponentName(this, TurnOffReceiver.class);
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The request screen opens on every launch until the user activates TurnOffReceiver as an
        // admin.
        if(!devicePolicyManager.isAdminActive(adminComponent))
        {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
            startActivity(intent);
        }
    }

    static boolean getBoolPreference(String key)
    {
        return preferences.getBoolean(key, false);
    }

    static void saveBooleanPreference(String key, boolean value)
    {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * A list preference's value is saved as text; this gives it as a number.
     */
    static int getIntStringPreference(String key)
    {
        // A missing key gives "0", so the result is 0. A stored text that is not an integer throws
        // NumberFormatException.
        return Integer.parseInt(preferences.getString(key, "0"));
    }

    /**
     * Saved with putInt, since the service reads the value with getInt.
     */
    static void saveIntPreference(String key, int value)
    {
        preferences.edit().putInt(key, value).apply();
    }

    static int getIntPreference(Context context, String key, int defVal)
    {
        // Reads through the given context, so it works even before onCreate has set the static
        // preferences.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defVal);
    }

    /**
     * Starts MyServiceProcess now and wakes it every fifteen minutes through BroadcastReceiverAction.
     */
    static void scheduleAlarm(Context context)
    {
        // The service starts at once. The alarm below first fires one interval later and then
        // every interval after that.
        context.startService(new Intent(context, MyServiceProcess.class));

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME_WAKEUP counts time since boot, including deep sleep, and wakes the
        // device to deliver the broadcast.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                getWakeupIntent(context));
    }

    /**
     * Cancels the alarm that scheduleAlarm set.
     */
    static void removeAlarmNotification()
    {
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        // cancel matches a PendingIntent by its Intent's action and component, so a freshly built
        // equal one finds the alarm that scheduleAlarm set.
        alarmManager.cancel(getWakeupIntent(appContext));
    }

    private static PendingIntent getWakeupIntent(Context context)
    {
        Intent intent = new Intent(context, BroadcastReceiverAction.class);
        intent.setAction("android.intent.action.ACTION_WAKEUP_SERVICE_REAL_TIME");

        // Request code 0 with FLAG_UPDATE_CURRENT gives back the same PendingIntent on every call,
        // and both scheduling and cancelling depend on that.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
