/*
 * Each test first seeds the default SharedPreferences, because the screen reads them when open
 * builds MainActivity and finds its preference fragment. The helpers then tap rows, pick list
 * entries and press dialog buttons, idling the main looper after each step so that posted work has
 * run before the assertions. Started and stopped services, started activities, toasts and
 * scheduled alarms are read back from Robolectric's shadows. open clears the started-service
 * queue, so only starts caused by a test's own actions are seen.
 */
package com.lorvovia.screenonoffpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lorvovia.servicespro.BroadcastReceiverAction;
import com.lorvovia.servicespro.MyServiceProcess;
import com.lorvovia.servicespro.PowerHeadService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The settings screen's jobs, driven as a user does: through MainActivity, the preference list's
 * clicks and the dialogs' own buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest
{
    private Context context;
    private SharedPreferences preferences;
    private ShadowApplication application;
    /**
     * Set by open. find, checked, click and choose all use it, so each test calls open or
     * openEnabled first.
     */
    private PreferenceFragment fragment;

    @Before
    public void setUp()
    {
        context = RuntimeEnvironment.getApplication();
        application = shadowOf(RuntimeEnvironment.getApplication());
        preferences = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    private void open()
    {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        // Runs whatever the screen posted while it was being built, so the state after opening is
        // settled before the queue is cleared.
        idle();
        // Drops services started while the screen opened, so startedServices and
        // getNextStartedService report only later starts.
        application.clearStartedServices();
    }

    private static void idle()
    {
        // Runs every task already due on the main looper without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Preference find(String key)
    {
        return fragment.findPreference(key);
    }

    private boolean checked(String key)
    {
        return ((TwoStatePreference) find(key)).isChecked();
    }

    /** Taps the preference's row in the settings list. */
    private void click(String key)
    {
        // The preference list is the fragment's ListView with the standard android.R.id.list id.
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for(int i = 0; i < adapter.getCount(); i++)
        {
            // Compares by identity, so the row matches only if its adapter item is the very
            // Preference object that findPreference returns.
            if(adapter.getItem(i) == find(key))
            {
                // Goes through the list's item-click path as a tap does, with position and id both
                // set to i.
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        // Reached only when no row holds the preference, for example when it sits in a screen that
        // is not shown.
        fail("no row " + key);
    }

    /** Opens a list preference and picks its entry at the index. */
    private void choose(String key, int index)
    {
        click(key);
        // index is a position in the list dialog that the preference opened, which is also its
        // index into the entries.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, index, index);
        idle();
    }

    private static void press(int button)
    {
        // Always the most recently shown alert dialog, so the dialog a test means to press must be
        // the latest one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    private void setUsageAccess(int mode)
    {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // Sets the usage-stats app op for this app's uid and package. MODE_ALLOWED grants the
        // access and MODE_IGNORED withholds it.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(),
                context.getPackageName(), mode);
    }

    private List<Intent> startedServices()
    {
        List<Intent> started = new java.util.ArrayList<>();
        // getNextStartedService removes each Intent it returns, so this drains the queue and a
        // later call sees only newer starts.
        for(Intent intent; (intent = application.getNextStartedService()) != null; )
            started.add(intent);
        return started;
    }

    /**
     * A null action matches any action. Otherwise the Intent's action must be equal, as well as
     * its component class.
     */
    private static boolean has(List<Intent> intents, Class<?> service, String action)
    {
        for(Intent intent : intents)
            if(intent.getComponent().getClassName().equals(service.getName())
                    && (action == null || action.equals(intent.getAction())))
                return true;
        return false;
    }

    /**
     * Counts alarms built like MainActivity.scheduleAlarm's: a broadcast to
     * BroadcastReceiverAction with the wakeup action, repeating every fifteen minutes. 1 after
     * enabling shows a single alarm, and 0 after disabling shows it was cancelled.
     */
    private int wakeupAlarms()
    {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        int count = 0;
        for(org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms())
        {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if(intent.getComponent().getClassName().equals(BroadcastReceiverAction.class.getName())
                    && "android.intent.action.ACTION_WAKEUP_SERVICE_REAL_TIME".equals(intent.getAction())
                    && alarm.getIntervalMs() == AlarmManager.INTERVAL_FIFTEEN_MINUTES)
                count++;
        }
        return count;
    }

    @Test
    public void masterSwitchStartsAndStopsEverything()
    {
        // Seeded before open so these two options are already checked. The test then expects their
        // services to start once the master switch goes on.
        preferences.edit().putBoolean("showChatHead", true).putBoolean("sleepTimeEnable", true).commit();
        open();
        // switchEnable is unset, which reads as off, so the options under it start disabled.
        assertFalse(find("optimizationCover").isEnabled());

        click("switchEnable");

        String[] inCategories = {"doubleTapTurnOff", "optimizationCover", "exceptListSwitch", "showChatHead", "timeOutOn", "sleepTimeEnable"};
        for(String key : inCategories)
            assertTrue(key, find(key).isEnabled());
        // The default is true, so only a real false written by the screen passes.
        assertFalse(preferences.getBoolean("disableSleepTimeByUser", true));
        List<Intent> started = startedServices();
        assertTrue(has(started, MyServiceProcess.class, null));
        assertTrue(has(started, PowerHeadService.class, null));
        // sleepTimeEnable was seeded on, so enabling must also ask the service to set the sleep
        // schedule.
        assertTrue(has(started, MyServiceProcess.class, "android.intent.action.ACTION_SET_SCHEDULE"));
        assertEquals(1, wakeupAlarms());

        click("switchEnable");

        for(String key : inCategories)
            assertFalse(key, find(key).isEnabled());
        // The default is false here, so the screen must have written true.
        assertTrue(preferences.getBoolean("disableSleepTimeByUser", false));
        Set<String> stopped = new HashSet<>();
        // Collected into a set, so stop order does not matter, but exactly these two services must
        // have been stopped.
        for(Intent intent; (intent = application.getNextStoppedService()) != null; )
            stopped.add(intent.getComponent().getClassName());
        assertEquals(new HashSet<>(Arrays.asList(MyServiceProcess.class.getName(), PowerHeadService.class.getName())), stopped);
        assertEquals(0, wakeupAlarms());
    }

    /**
     * The master switch is on before open, so the options that depend on it start enabled.
     */
    private void openEnabled()
    {
        preferences.edit().putBoolean("switchEnable", true).commit();
        open();
    }

    @Test
    public void noneCoverShowsTheAnimationDialogAndStaysExclusiveWithCover()
    {
        openEnabled();
        click("optimizationCover");
        assertTrue(checked("optimizationCover"));
        // With cover checked, pocket is expected to be disabled.
        assertFalse(find("optimizationPocket").isEnabled());

        // Checking noneCover must uncheck cover, enable pocket and show a dialog whose two-frame
        // animation is running.
        click("optimizationNoneCover");

        assertTrue(checked("optimizationNoneCover"));
        assertFalse(checked("optimizationCover"));
        assertTrue(find("optimizationPocket").isEnabled());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ImageView image = (ImageView) shadowOf(dialog).getView().findViewById(R.id.imageView);
        AnimationDrawable animation = (AnimationDrawable) image.getBackground();
        assertEquals(2, animation.getNumberOfFrames());
        assertTrue(animation.isRunning());

        // The negative button must both dismiss the dialog and stop the animation.
        press(DialogInterface.BUTTON_NEGATIVE);

        assertFalse(dialog.isShowing());
        assertFalse(animation.isRunning());

        click("optimizationPocket");
        // Going back to cover must clear noneCover and pocket and disable pocket again.
        click("optimizationCover");

        assertFalse(checked("optimizationNoneCover"));
        assertFalse(checked("optimizationPocket"));
        assertFalse(find("optimizationPocket").isEnabled());
    }

    @Test
    public void pocketShowsItsToast()
    {
        openEnabled();
        // Pocket can be enabled only with noneCover checked. The dialog that noneCover opens is
        // closed before pocket is clicked.
        click("optimizationNoneCover");
        press(DialogInterface.BUTTON_NEGATIVE);

        click("optimizationPocket");

        assertTrue(preferences.getBoolean("optimizationPocket", false));
        assertEquals(context.getString(R.string.place_phone_to_pocket), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void doubleTapWithoutUsageAccessAsksForIt()
    {
        // Usage access is withheld, so turning on double tap must ask for it.
        setUsageAccess(AppOpsManager.MODE_IGNORED);
        openEnabled();
        // executeApps starts disabled while double tap is off.
        assertFalse(find("executeApps").isEnabled());

        click("doubleTapTurnOff");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.conditions_required_title), shadowOf(dialog).getTitle().toString());
        // executeApps is enabled while the request dialog is still showing.
        assertTrue(find("executeApps").isEnabled());
        // Declining must roll back double tap, the exception switch and executeApps.
        press(DialogInterface.BUTTON_NEGATIVE);

        assertFalse(checked("doubleTapTurnOff"));
        assertFalse(checked("exceptListSwitch"));
        assertFalse(find("executeApps").isEnabled());

        click("doubleTapTurnOff");
        // Accepting instead must open the system usage-access settings screen.
        press(DialogInterface.BUTTON_POSITIVE);

        assertEquals("android.settings.USAGE_ACCESS_SETTINGS", application.getNextStartedActivity().getAction());
    }

    @Test
    public void doubleTapWithUsageAccessTellsTheService()
    {
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        openEnabled();

        click("doubleTapTurnOff");

        // Open cleared earlier starts, so this is the start that the double-tap click caused.
        Intent intent = application.getNextStartedService();
        assertEquals(MyServiceProcess.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("EXTRA_DOUBLE_TAP_TURN_OFF", false));
    }

    @Test
    public void chatHeadOptionStartsAndStopsTheFloatingIcon()
    {
        openEnabled();

        click("showChatHead");
        // Checking the option must start PowerHeadService, and unchecking it must stop it.
        assertTrue(has(startedServices(), PowerHeadService.class, null));

        click("showChatHead");
        assertEquals(PowerHeadService.class.getName(), application.getNextStoppedService().getComponent().getClassName());
    }

    private void install(String packageName, String label, boolean launchable)
    {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context.getPackageManager()).installPackage(info);
        // Only launchable packages also resolve for ACTION_MAIN with CATEGORY_LAUNCHER inside
        // their package, and the test expects only those in the exception list.
        if(launchable)
        {
            ResolveInfo resolveInfo = new ResolveInfo();
            resolveInfo.activityInfo = new ActivityInfo();
            resolveInfo.activityInfo.packageName = packageName;
            resolveInfo.activityInfo.name = packageName + ".Main";
            shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), resolveInfo);
        }
    }

    private void waitForAppList() throws InterruptedException
    {
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // Polls up to 500 times at 10 ms each, roughly five seconds, idling the main looper each
        // time so the loader's posted result can close the dialog.
        for(int i = 0; i < 500 && loading.isShowing(); i++)
        {
            Thread.sleep(10);
            idle();
        }
        assertFalse(loading.isShowing());
    }

    @Test
    public void exceptListLoadsLaunchableAppsAndSavesTheSelection() throws InterruptedException
    {
        install("com.example.mail", "Mail", true);
        install("com.example.game", "Game", true);
        // Installed without a launcher entry, so it must be left out of the list.
        install("com.example.service", "Service", false);
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        openEnabled();
        // The app list stays disabled until the exception switch has loaded it.
        assertFalse(find("exceptList").isEnabled());

        click("exceptListSwitch");
        waitForAppList();

        MultiSelectListPreference list = (MultiSelectListPreference) find("exceptList");
        assertTrue(list.isEnabled());
        List<CharSequence> values = Arrays.asList(list.getEntryValues());
        assertTrue(values.contains("com.example.mail"));
        assertTrue(values.contains("com.example.game"));
        assertFalse(values.contains("com.example.service"));
        // entries and entryValues are parallel arrays, so the label at the game package's index is
        // "Game".
        assertEquals(list.getEntries()[values.indexOf("com.example.game")], "Game");

        click("exceptList");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Clicking a position in the multi-choice dialog toggles the app at that index.
        dialog.getListView().performItemClick(null, values.indexOf("com.example.mail"), 0);
        dialog.getListView().performItemClick(null, values.indexOf("com.example.game"), 0);
        press(DialogInterface.BUTTON_POSITIVE);

        // Saved as a count plus one key per app, exceptList0, exceptList1 and so on. Their order
        // is not fixed, so the packages are compared as sets.
        assertEquals(2, preferences.getInt("exceptListCount", 0));
        assertEquals(new HashSet<>(Arrays.asList("com.example.mail", "com.example.game")),
                new HashSet<>(Arrays.asList(preferences.getString("exceptList0", null), preferences.getString("exceptList1", null))));
    }

    // Deselecting every app clears the exceptions
    @Test
    public void emptyExceptListSelectionClearsTheExceptions()
    {
        // A saved exception list of one app, in the same format the screen writes.
        preferences.edit().putInt("exceptListCount", 1).putString("exceptList0", "com.example.mail").commit();
        openEnabled();
        MultiSelectListPreference list = (MultiSelectListPreference) find("exceptList");
        // setValues changes the selection directly, without the dialog, and the per-app keys are
        // expected to follow it.
        list.setValues(new HashSet<>(Arrays.asList("com.example.game")));
        assertEquals("com.example.game", preferences.getString("exceptList0", null));
        list.setValues(new HashSet<String>());

        // The default of 1 means a missing count fails as well. Only a written 0 passes.
        assertEquals(0, preferences.getInt("exceptListCount", 1));
    }

    @Test
    public void modesSetTheirTimeoutAndLandscape()
    {
        openEnabled();
        // Mode entries are checked against this array by index, without assuming what its values
        // are.
        String[] timeouts = context.getResources().getStringArray(R.array.time_out_values);

        choose("listChooseMode", 1);

        assertEquals(context.getString(R.string.toast_choose_mode_optimize_notification), ShadowToast.getTextOfLatestToast());
        // Mode 1 must set timeOutOff to the entry at index 2.
        assertEquals(timeouts[2], preferences.getString("timeOutOff", null));

        choose("listChooseMode", 2);

        assertEquals(context.getString(R.string.toast_choose_mode_optimize_game), ShadowToast.getTextOfLatestToast());
        // Mode 2 must set timeOutOff to the entry at index 6 and also turn on disableInLandscape.
        assertEquals(timeouts[6], preferences.getString("timeOutOff", null));
        assertTrue(checked("disableInLandscape"));
    }

    // A manual change of landscape or a timeout sets the mode back to its first entry
    @Test
    public void manualChangeResetsTheMode()
    {
        openEnabled();
        ListPreference mode = (ListPreference) find("listChooseMode");

        // setValue does not call the change listener, so the mode is set quietly, as if it had
        // been picked earlier.
        mode.setValue("2");
        click("disableInLandscape");
        // Toggling landscape by hand must reset the mode to "0".
        assertEquals("0", mode.getValue());

        mode.setValue("2");
        // Picking a timeOutOn entry must reset the mode in the same way.
        choose("timeOutOn", 3);
        assertEquals("0", mode.getValue());
    }

    @Test
    public void timeoutSummariesShowSecondsOrOff()
    {
        openEnabled();

        choose("timeOutOn", 7);
        choose("timeOutOff", 3);

        // Entry 7 of timeOutOn is expected to show the "off" text after the label and a space.
        assertEquals(context.getString(R.string.time_out_on_summary) + " " + context.getString(R.string.time_out_on_off),
                find("timeOutOn").getSummary().toString());
        // Entry 3 of timeOutOff is expected to show as "1.5s".
        assertEquals(context.getString(R.string.time_out_off_summary) + " 1.5s", find("timeOutOff").getSummary().toString());
    }

    private void pickTime(String key, int hour, int minute)
    {
        click(key);
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The time is set before OK is pressed, so the dialog's callback receives these values.
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void sleepScheduleTimesArePickedSavedAndShown()
    {
        openEnabled();
        assertFalse(find("chooseStartTime").isEnabled());

        click("sleepTimeEnable");
        assertTrue(find("chooseStartTime").isEnabled());
        assertTrue(find("chooseStopTime").isEnabled());
        // Turning the schedule on must enable both pickers and send ACTION_SET_SCHEDULE to the
        // service.
        assertTrue(has(startedServices(), MyServiceProcess.class, "android.intent.action.ACTION_SET_SCHEDULE"));

        pickTime("chooseStartTime", 7, 5);
        pickTime("chooseStopTime", 21, 30);

        // The start time is stored as hourShutdown and minuteShutdown. The stop time goes to
        // hourWakeup and minuteWakeup.
        assertEquals(7, preferences.getInt("hourShutdown", 0));
        assertEquals(5, preferences.getInt("minuteShutdown", 0));
        assertEquals(21, preferences.getInt("hourWakeup", 0));
        assertEquals(30, preferences.getInt("minuteWakeup", 0));
        // Minutes are padded to two digits and hours are not: 7 and 5 show as "7:05".
        assertEquals("7:05", find("chooseStartTime").getSummary().toString());
        assertEquals("21:30", find("chooseStopTime").getSummary().toString());
        // The queue was drained at the previous check, so this is a new schedule request sent
        // after the picks.
        assertTrue(has(startedServices(), MyServiceProcess.class, "android.intent.action.ACTION_SET_SCHEDULE"));

        click("sleepTimeEnable");
        // Unchecking the schedule disables the pickers again.
        assertFalse(find("chooseStopTime").isEnabled());
    }
}
