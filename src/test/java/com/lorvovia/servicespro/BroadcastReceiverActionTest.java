/*
 * Sends broadcasts through the application and idles the main looper so the registered receiver
 * runs, then reads its service starts from the application's queue. startedService also checks
 * that every start targets MyServiceProcess. Each test writes switchEnable itself, because most of
 * the receiver's choices are expected to depend on it.
 */
package com.lorvovia.servicespro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.lorvovia.screenonoffpro.MainActivity;
import com.lorvovia.screenonoffpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSensor;

/** The broadcasts that the manifest routes to BroadcastReceiverAction, and what they start. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastReceiverActionTest
{
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

    private void enabled(boolean enabled)
    {
        preferences.edit().putBoolean("switchEnable", enabled).commit();
    }

    private void broadcast(String action)
    {
        context.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent startedService()
    {
        // Removes and returns the next recorded start, or null when none is left.
        Intent intent = application.getNextStartedService();
        if(intent != null)
            assertEquals(MyServiceProcess.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void bootStartsTheServiceOnlyWhenEnabled()
    {
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        // switchEnable is still unset, which reads as off, so boot starts nothing.
        assertNull(startedService());

        enabled(true);
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        // Enabled, boot starts the service without the sleep extra.
        assertFalse(startedService().hasExtra("extraSleepService"));
    }

    @Test
    public void restartStartsTheServiceAlways()
    {
        broadcast("android.intent.action.ACTION_RESTART_SERVICE");
        // switchEnable is unset here, so this start shows the restart action does not depend on
        // it.
        assertFalse(startedService().hasExtra("extraSleepService"));
    }

    @Test
    public void periodicAlarmStartsTheServiceAsleepThenAwake() throws InterruptedException
    {
        // The activity is opened before switchEnable is written, so the settings screen sees the
        // change. The test expects this to start the service once, which is discarded below, and
        // to schedule the wakeup alarm fired later.
        Robolectric.setupActivity(MainActivity.class);
        enabled(true);
        startedService();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // The receiver starts the service twice with one Intent object, which Robolectric records
        // as it is; the first start's extra is read while the receiver waits between the two.
        boolean[] firstAsleep = new boolean[1];
        // Polls with peek, which leaves the start in the queue, and reads the first start's extra
        // before the receiver moves on to the second.
        Thread watcher = new Thread(() -> {
            try
            {
                while(application.peekNextStartedService() == null)
                    Thread.sleep(1);
                firstAsleep[0] = application.peekNextStartedService().getBooleanExtra("extraSleepService", false);
            }
            catch(InterruptedException e)
            {
            }
        });
        watcher.start();
        // Fires the scheduled wakeup alarm, and the idle that follows runs the receiver on the
        // main thread.
        shadowOf(alarmManager).fireAlarm(shadowOf(alarmManager).peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        // Waits for the watcher, so firstAsleep is final before it is checked.
        watcher.join();

        assertTrue(firstAsleep[0]);
        // Discards the first start. The second start must carry extraSleepService false, and the
        // default of true makes a missing extra fail.
        startedService();
        assertFalse(startedService().getBooleanExtra("extraSleepService", true));

        enabled(false);
        // With the switch off, the wakeup broadcast must start nothing.
        broadcast("android.intent.action.ACTION_WAKEUP_SERVICE_REAL_TIME");
        assertNull(startedService());
    }

    @Test
    public void nullActionDoesNothing()
    {
        enabled(true);
        // Calls onReceive directly with an Intent that has no action. Even with the switch on,
        // nothing may start.
        new BroadcastReceiverAction().onReceive(context, new Intent());
        assertNull(startedService());
    }

    @Test
    public void notificationStopPutsTheServiceToSleep() throws Exception
    {
        enabled(true);
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // A proximity sensor must exist, otherwise the service switches itself off when it starts.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
        // create followed by startCommand brings the service into the foreground with its
        // notification.
        MyServiceProcess service = Robolectric.buildService(MyServiceProcess.class).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(context.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(context.getString(R.string.stop_application_sub), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(context.getString(R.string.stop), notification.actions[0].title.toString());

        // Pressing the notification's action sends its broadcast, and the idle lets the receiver
        // run.
        notification.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // A recorded start is not delivered to the running service, so the receiver's Intent is
        // passed to onStartCommand by hand.
        service.onStartCommand(startedService(), 0, 2);

        assertFalse(preferences.getBoolean("switchEnable", true));
        assertFalse(shadowOf(sensorManager).hasListener(service));
        // Stopping must turn the switch off, unregister the sensor listener and stop the service
        // itself.
        assertTrue(shadowOf(service).isStoppedBySelf());

        // Once the switch is off, pressing the action again starts nothing.
        notification.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(startedService());
    }
}
