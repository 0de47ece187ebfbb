/*
 * Each test seeds preferences and shadow system services, starts MyServiceProcess with
 * buildService so that onCreate and onStartCommand run, then feeds it sensor events, call states,
 * touches and start Intents. The main looper is advanced by hand to check when the keyguard locks
 * and when a wake lock is held. setUp turns the switch on, sets timeOutOff to 1000 ms and
 * timeOutOn to 500 ms, makes TurnOffReceiver an active admin, registers proximity and
 * accelerometer sensors and marks the screen on, so each test sets only what differs from that.
 */
package com.lorvovia.servicespro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.lorvovia.screenonoffpro.MainActivity;
import com.lorvovia.screenonoffpro.R;
import com.lorvovia.screenonoffpro.TurnOffReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;

/**
 * MyServiceProcess started by an Intent, with the sensors, power, telephony, window, usage stats,
 * package and device policy services played by Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class MyServiceProcessTest
{
    /**
     * The proximity readings the tests use for covered (0) and uncovered (5).
     */
    private static final float NEAR = 0f;
    private static final float FAR = 5f;

    private Context context;
    private SharedPreferences preferences;
    private SensorManager sensorManager;
    private Sensor proximity;
    private Sensor accelerometer;
    private PowerManager powerManager;
    private MyServiceProcess service;

    @Before
    public void setUp()
    {
        context = RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The timeouts are stored as strings in milliseconds, as the advance steps show: with 1000
        // the lock comes between 900 and 1100 ms.
        preferences.edit().putBoolean("switchEnable", true).putString("timeOutOff", "1000").putString("timeOutOn", "500").commit();
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(context, TurnOffReceiver.class));
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(proximity);
        shadowOf(sensorManager).addSensor(accelerometer);
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The screen starts on. Tests that expect a wake turn it off first.
        screenOn(true);
    }

    private void set(String key, boolean value)
    {
        preferences.edit().putBoolean(key, value).commit();
    }

    private MyServiceProcess start(Intent intent)
    {
        // create and then startCommand with flags 0 and startId 1, as a start by the system would
        // run them.
        return Robolectric.buildService(MyServiceProcess.class, intent).create().startCommand(0, 1).get();
    }

    private void start()
    {
        service = start(new Intent(context, MyServiceProcess.class));
    }

    private void screenOn(boolean on)
    {
        shadowOf(powerManager).setIsInteractive(on);
    }

    private void proximity(float value)
    {
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {value}).build(), proximity);
        // Runs only work that is already due. Timers set for later still wait for advance.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Tilts the device so that the orientation listener reads the angle (0, 180 or 270). */
    private void orientation(int degrees)
    {
        // A negative y is read as upside down (180), a positive x as 270, and anything else as
        // upright.
        float[] gravity = degrees == 180 ? new float[] {0f, -9.8f, 0f}
                : degrees == 270 ? new float[] {9.8f, 0f, 0f} : new float[] {0f, 9.8f, 0f};
        // There is no idle here: tests expect a lock caused by orientation to happen during the
        // event itself.
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(gravity).build(), accelerometer);
    }

    private static void advance(long millis)
    {
        // Moves the looper clock forward, running each task as it falls due within the span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private boolean locked()
    {
        return ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    private static boolean awake()
    {
        // Awake means the latest wake lock created is held. If none was ever created, it counts as
        // asleep.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        return wakeLock != null && wakeLock.isHeld();
    }

    @Test
    public void runsInTheForegroundWithTheProximityListener()
    {
        start();

        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(shadowOf(sensorManager).hasListener(service, proximity));
    }

    @Test
    public void deviceWithoutProximitySensorTurnsTheSwitchOff()
    {
        // Removed before the start, so the service finds no proximity sensor.
        shadowOf(sensorManager).removeSensor(proximity);

        start();

        assertFalse(preferences.getBoolean("switchEnable", true));
        assertEquals(context.getString(R.string.do_not_support_proximity), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void coverModeLocksAfterTimeOutOffAndWakesAfterTimeOutOn()
    {
        set("optimizationCover", true);
        start();

        proximity(NEAR);
        // Covered at 0 ms: still unlocked at 900 ms and locked by 1100 ms, with timeOutOff at
        // 1000.
        advance(900);
        assertFalse(locked());
        advance(200);
        assertTrue(locked());

        screenOn(false);
        proximity(FAR);
        // Uncovered with the screen off: not awake at 400 ms and awake by 600 ms, with timeOutOn
        // at 500.
        advance(400);
        assertFalse(awake());
        advance(200);
        assertTrue(awake());
    }

    @Test
    public void coverLiftedBeforeTimeOutOffCancelsTheLock()
    {
        set("optimizationCover", true);
        start();

        proximity(NEAR);
        advance(500);
        // Uncovered at 500 ms, before the 1000 ms timeout, so the pending lock must be dropped.
        proximity(FAR);
        advance(2000);

        assertFalse(locked());
    }

    @Test
    public void noneCoverFlipsTheScreenOnACover()
    {
        set("optimizationNoneCover", true);
        start();

        proximity(NEAR);
        advance(1100);
        assertTrue(locked());
        proximity(FAR);

        screenOn(false);
        // In noneCover mode, covering a screen that is off wakes it after timeOutOn.
        proximity(NEAR);
        advance(600);
        assertTrue(awake());
    }

    @Test
    public void pocketLocksUpsideDown()
    {
        set("optimizationPocket", true);
        start();

        // No time is advanced, so turning the device upside down must lock at once.
        orientation(180);

        assertTrue(locked());
    }

    @Test
    public void pocketLocksAtOnceWhenCoveredUpsideDown()
    {
        set("optimizationNoneCover", true);
        set("optimizationPocket", true);
        start();
        screenOn(false);
        orientation(180);
        // With the screen off, being upside down alone does not lock.
        assertFalse(locked());

        screenOn(true);
        // With the screen on, covering while upside down must lock without waiting for timeOutOff.
        proximity(NEAR);

        assertTrue(locked());
    }

    @Test
    public void noWakeWhileUpsideDown()
    {
        set("optimizationNoneCover", true);
        set("optimizationPocket", true);
        start();
        screenOn(false);
        orientation(180);

        proximity(NEAR);
        // Upside down, the noneCover wake must not happen even after timeOutOn.
        advance(600);

        assertFalse(awake());
    }

    private void callState(int state)
    {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The shadow passes the new state to the call listener the service registered.
        shadowOf(telephony).setCallState(state);
    }

    @Test
    public void callsWakeOnRingingAndLockWhenCoveredInACall()
    {
        start();
        screenOn(false);

        callState(TelephonyManager.CALL_STATE_RINGING);
        // A ringing call wakes the screen at once.
        assertTrue(awake());

        screenOn(true);
        callState(TelephonyManager.CALL_STATE_OFFHOOK);
        // During a call, covering locks without waiting for timeOutOff.
        proximity(NEAR);
        assertTrue(locked());

        // The lock also released the wake lock taken for ringing. Uncovering with the screen off
        // wakes it again at once.
        assertFalse(awake());
        screenOn(false);
        proximity(FAR);
        assertTrue(awake());
    }

    @Test
    public void ringingNeverLocks()
    {
        start();
        callState(TelephonyManager.CALL_STATE_RINGING);

        // While ringing, covering must not lock, even after 2000 ms.
        proximity(NEAR);
        advance(2000);

        assertFalse(locked());
    }

    private void foreground(String packageName)
    {
        long now = System.currentTimeMillis();
        UsageStatsManager usageStats = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        // One daily usage entry last used now, which the service is expected to read as the app in
        // front.
        shadowOf(usageStats).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(packageName)
                        .setFirstTimeStamp(now - 60000).setLastTimeStamp(now).setLastTimeUsed(now).build());
    }

    private void launcher(String packageName)
    {
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = packageName;
        home.activityInfo.name = packageName + ".Home";
        // Makes the package the one that resolves the home-screen intent.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
    }

    private static void touch(View view, long downTime)
    {
        // ACTION_OUTSIDE at 0,0, with the event time equal to downTime, so downTime is the tap's
        // timestamp.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
    }

    private View overlay()
    {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE))).getViews();
        // The view most recently added to the window manager, or null if none.
        return views.isEmpty() ? null : views.get(views.size() - 1);
    }

    @Test
    public void doubleTapOnTheHomeScreenLocks()
    {
        set("doubleTapTurnOff", true);
        launcher("com.example.launcher");
        foreground("com.example.launcher");
        start();
        View overlay = overlay();
        assertTrue(overlay instanceof LinearLayout);

        touch(overlay, 10000);
        // Taps 500 ms apart do not count as a double tap, but the next one 200 ms later (10500 to
        // 10700) does.
        touch(overlay, 10500);
        assertFalse(locked());
        touch(overlay, 10700);

        assertTrue(locked());
    }

    @Test
    public void doubleTapOverAnotherAppDoesNotLock()
    {
        set("doubleTapTurnOff", true);
        launcher("com.example.launcher");
        foreground("com.example.reader");
        start();

        // Only 100 ms apart, but the app in front is not the launcher, so the double tap must not
        // lock.
        touch(overlay(), 10000);
        touch(overlay(), 10100);

        assertFalse(locked());
    }

    @Test
    public void doubleTapExtraAddsAndRemovesTheOverlay()
    {
        start();
        assertNull(overlay());

        // The extra adds or removes the overlay on the running service without a restart.
        service.onStartCommand(new Intent(context, MyServiceProcess.class).putExtra("EXTRA_DOUBLE_TAP_TURN_OFF", true), 0, 2);
        assertNotNull(overlay());

        service.onStartCommand(new Intent(context, MyServiceProcess.class).putExtra("EXTRA_DOUBLE_TAP_TURN_OFF", false), 0, 3);
        assertNull(overlay());
    }

    private void exceptList(String packageName)
    {
        // The same count-plus-indexed-keys format that the settings screen saves.
        preferences.edit().putBoolean("exceptListSwitch", true).putInt("exceptListCount", 1)
                .putString("exceptList0", packageName).commit();
    }

    @Test
    public void noLockWhileAnExceptListAppIsInFront()
    {
        set("optimizationCover", true);
        exceptList("com.example.reader");
        foreground("com.example.reader");
        start();

        proximity(NEAR);
        advance(1100);

        assertFalse(locked());
    }

    @Test
    public void exceptListMatchesTheExactPackage()
    {
        set("optimizationCover", true);
        exceptList("com.example.reader");
        // The name only starts with the listed package, so the exception does not apply and the
        // lock goes ahead.
        foreground("com.example.reader.pro");
        start();

        proximity(NEAR);
        advance(1100);

        assertTrue(locked());
    }

    @Test
    public void noTimedLockInLandscape()
    {
        set("optimizationCover", true);
        set("disableInLandscape", true);
        start();

        // At 270 with disableInLandscape on, covering does not lock. After returning to 0, it
        // does.
        orientation(270);
        proximity(NEAR);
        advance(1100);
        assertFalse(locked());

        proximity(FAR);
        orientation(0);
        proximity(NEAR);
        advance(1100);
        assertTrue(locked());
    }

    @Test
    public void timeout8668StopsTheTimedLockAndWake()
    {
        // With 8668 as both timeouts, neither the timed lock nor the timed wake happens within
        // 10000 ms.
        preferences.edit().putString("timeOutOff", "8668").putString("timeOutOn", "8668").commit();
        set("optimizationCover", true);
        start();

        proximity(NEAR);
        advance(10000);
        assertFalse(locked());

        screenOn(false);
        proximity(FAR);
        advance(10000);
        assertFalse(awake());
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms()
    {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private Intent scheduleIntent(int timer)
    {
        for(ShadowAlarmManager.ScheduledAlarm alarm : alarms())
        {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if(("timer://" + timer).equals(String.valueOf(intent.getData())))
                return intent;
        }
        return null;
    }

    private void schedule(int hourShutdown, int hourWakeup)
    {
        preferences.edit().putInt("hourShutdown", hourShutdown).putInt("minuteShutdown", 0)
                .putInt("hourWakeup", hourWakeup).putInt("minuteWakeup", 0).commit();
        start();
        // ACTION_SET_SCHEDULE is passed to the running service by hand to make it set its alarms.
        service.onStartCommand(new Intent(context, MyServiceProcess.class).setAction("android.intent.action.ACTION_SET_SCHEDULE"), 0, 2);
    }

    @Test
    public void sleepScheduleSetsTwoDailyAlarmsThatTurnTheServiceOffAndOn()
    {
        schedule(0, 0);
        // Both alarms repeat daily as RTC_WAKEUP, and the shutdown alarm alone carries
        // extraSleepService true.
        assertEquals(2, alarms().size());
        for(ShadowAlarmManager.ScheduledAlarm alarm : alarms())
        {
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        }
        Intent shutdown = scheduleIntent(1);
        Intent wakeup = scheduleIntent(2);
        assertTrue(shutdown.getBooleanExtra("extraSleepService", false));
        assertFalse(wakeup.getBooleanExtra("extraSleepService", true));

        // 0:00 has passed today: the alarm's first, immediate firing is skipped
        service.onStartCommand(shutdown, 0, 3);
        assertTrue(preferences.getBoolean("switchEnable", false));
        // The second shutdown firing turns the switch off, stops the service and removes its
        // sensor listener.
        service.onStartCommand(shutdown, 0, 4);
        assertFalse(preferences.getBoolean("switchEnable", true));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(shadowOf(sensorManager).hasListener(service));

        // The wakeup Intent starts a fresh instance, which turns the switch back on and registers
        // its listener again.
        MyServiceProcess woken = start(wakeup);
        assertTrue(preferences.getBoolean("switchEnable", false));
        assertNotNull(shadowOf(woken).getLastForegroundNotification());
        assertTrue(shadowOf(sensorManager).hasListener(woken, proximity));
    }

    @Test
    public void pastWakeupTimeSkipsTheFirstWakeup()
    {
        schedule(0, 0);
        Intent wakeup = scheduleIntent(2);
        set("switchEnable", false);

        // The wakeup time 0:00 has already passed, so its first firing leaves the switch off, and
        // the second one turns it on.
        service.onStartCommand(wakeup, 0, 3);
        assertFalse(preferences.getBoolean("switchEnable", true));

        service.onStartCommand(wakeup, 0, 4);
        assertTrue(preferences.getBoolean("switchEnable", false));
    }

    // Both times passed and the wakeup alarm fires first; the shutdown's first firing is
    // still skipped
    @Test
    public void bothFirstFiringsAreSkippedInEitherOrder()
    {
        schedule(0, 0);
        service.onStartCommand(scheduleIntent(2), 0, 3);
        service.onStartCommand(scheduleIntent(1), 0, 4);
        assertTrue(preferences.getBoolean("switchEnable", false));
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void noActiveAdminOpensMainActivityInsteadOfLocking()
    {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Without the admin, the service cannot use lockNow.
        dpm.removeActiveAdmin(new ComponentName(context, TurnOffReceiver.class));
        set("optimizationCover", true);
        start();

        proximity(NEAR);
        advance(1100);

        assertFalse(locked());
        // Instead of locking, the service opens MainActivity, whose onCreate asks for the admin.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    private ShadowMediaPlayer[] soundPlayer()
    {
        // Lets the shadow player load the sound resource: 60000 ms long, ready with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + R.raw.sound),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer[] created = new ShadowMediaPlayer[1];
        // The one-element array lets the lambda store the shadow of each MediaPlayer that gets
        // created.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = shadow);
        return created;
    }

    @Test
    public void lockAndWakePlayTheSoundAndVibrateWhenChosen()
    {
        ShadowMediaPlayer[] created = soundPlayer();
        set("optimizationCover", true);
        set("playSound", true);
        set("vibrate", true);
        start();
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        proximity(NEAR);
        advance(1100);

        assertTrue(locked());
        assertEquals(R.raw.sound, created[0].getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, created[0].getState());
        // The sound resource was started and the vibration lasted 100 ms.
        assertEquals(100, shadowOf(vibrator).getMilliseconds());

        // Cleared so that a non-null value after the wake proves a new player was made for it.
        created[0] = null;
        screenOn(false);
        proximity(FAR);
        advance(600);
        assertTrue(awake());
        assertNotNull(created[0]);
    }

    @Test
    public void noSoundOrVibrationWhenNotChosen()
    {
        ShadowMediaPlayer[] created = soundPlayer();
        set("optimizationCover", true);
        start();

        proximity(NEAR);
        advance(1100);

        assertTrue(locked());
        assertNull(created[0]);
        // No player was created and the vibrator reports 0 ms.
        assertEquals(0, shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }
}
