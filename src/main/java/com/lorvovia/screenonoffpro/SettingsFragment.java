/*
 * Builds the settings screen from R.xml.preference and turns preference changes into service
 * starts and stops. onCreate looks up the preferences by key, sets enabled states and summaries,
 * and, when the master switch is on, starts the floating head and MyServiceProcess; onStart
 * attaches the per-preference listener classes. Stored changes reach onSharedPreferenceChanged,
 * which updates dependent items and sends intents to MyServiceProcess. Features that need usage
 * access pass through hasUsageAccess and a conditions dialog, and onResume completes the step once
 * the user comes back from the system settings. Loading apps for the except list goes through
 * messageHandler and MessageCallback.
 */
package com.lorvovia.screenonoffpro;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.widget.Toast;

import com.lorvovia.servicespro.MyServiceProcess;
import com.lorvovia.servicespro.PowerHeadService;

import java.util.List;
import java.util.Set;

public final class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
{
    Handler messageHandler;
    // popup dialog;
    AlertDialog coverDialog;
    /**
     * Created by showConditionsDialog and null until usage access is first requested; onResume
     * re-shows it only once it exists.
     */
    private AlertDialog conditionsDialog;

    private ListPreference timeOutOnList;
    private ListPreference timeOutOffList;
    private ListPreference chooseModeList;

    private Preference startTimePreference;
    private Preference stopTimePreference;

    private SwitchPreference sleepTimeSwitch;

    /**
     * Visible to the package so the listener classes can toggle these items and keep the cover,
     * no-cover and pocket settings consistent.
     */
    SwitchPreference optimizationCoverSwitch;
    SwitchPreference optimizationNoneCoverSwitch;
    CheckBoxPreference pocketCheck;

    private CheckBoxPreference chatHeadCheck;
    SwitchPreference doubleTapSwitch;
    private CheckBoxPreference executeAppsCheck;

    private SwitchPreference enableSwitch;

    /**
     * Given app labels and package names by LoadAppsRunnable; null when the "exceptList" key is
     * not in the XML.
     */
    MultiSelectListPreference exceptListPreference;
    SwitchPreference exceptListSwitch;

    private CheckBoxPreference landscapeCheck;

    private PreferenceCategory doubleTapCategory;
    private PreferenceCategory exceptCategory;
    private PreferenceCategory optimizationCategory;
    private PreferenceCategory advanceCategory;
    private PreferenceCategory timeOutCategory;
    private PreferenceCategory sleepCategory;

    /**
     * Set true after the double-tap setting changes and false after the except-list switch
     * changes. On return from the usage access settings, onResume uses it to decide between
     * starting the double-tap service and loading the app list.
     */
    private boolean doubleTapChanged = false;
    /**
     * Always 1, the only message that MessageCallback acts on.
     */
    private final int loadAppsMessage;

    /**
     * Parallel lists filled by LoadAppsRunnable on a worker thread and kept across loads, so later
     * requests reuse them.
     */
    List<String> appLabels;
    List<String> appPackages;
    /**
     * Opened by MessageCallback and closed by LoadAppsRunnable.
     */
    ProgressDialog loadingDialog;

    public SettingsFragment()
    {
        loadAppsMessage = 1;
        // The handler is bound to the looper of the thread that constructs the fragment.
        messageHandler = new Handler(new MessageCallback(this));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Preferences must be added before findPreference can return any of them.
        addPreferencesFromResource(R.xml.preference);

        PreferenceManager preferenceManager = this.getPreferenceManager();
        // Each lookup returns null if its key is not in the XML, which the null checks in the
        // helper methods allow for.
        if(preferenceManager != null)
        {
            this.enableSwitch = (SwitchPreference) preferenceManager.findPreference("switchEnable");
            this.optimizationCoverSwitch = (SwitchPreference) preferenceManager.findPreference("optimizationCover");
            this.optimizationNoneCoverSwitch = (SwitchPreference) preferenceManager.findPreference("optimizationNoneCover");
            this.chooseModeList = (ListPreference) preferenceManager.findPreference("listChooseMode");
            this.chatHeadCheck = (CheckBoxPreference) preferenceManager.findPreference("showChatHead");
            this.doubleTapSwitch = (SwitchPreference) preferenceManager.findPreference("doubleTapTurnOff");
            this.executeAppsCheck = (CheckBoxPreference) preferenceManager.findPreference("executeApps");
            this.exceptListPreference = (MultiSelectListPreference) preferenceManager.findPreference("exceptList");
            this.landscapeCheck = (CheckBoxPreference) preferenceManager.findPreference("disableInLandscape");
            this.pocketCheck = (CheckBoxPreference) preferenceManager.findPreference("optimizationPocket");
            this.exceptListSwitch = (SwitchPreference) preferenceManager.findPreference("exceptListSwitch");

            this.timeOutOnList = (ListPreference) preferenceManager.findPreference("timeOutOn");
            this.timeOutOffList = (ListPreference) preferenceManager.findPreference("timeOutOff");

            this.sleepTimeSwitch = (SwitchPreference) preferenceManager.findPreference("sleepTimeEnable");
            this.startTimePreference = preferenceManager.findPreference("chooseStartTime");
            this.stopTimePreference = preferenceManager.findPreference("chooseStopTime");

            this.doubleTapCategory = (PreferenceCategory) preferenceManager.findPreference("doubleTap");
            this.optimizationCategory = (PreferenceCategory) preferenceManager.findPreference("optimization");
            this.exceptCategory = (PreferenceCategory) preferenceManager.findPreference("exceptCategory");
            this.advanceCategory = (PreferenceCategory) preferenceManager.findPreference("advance");
            this.timeOutCategory = (PreferenceCategory) preferenceManager.findPreference("timeOut");
            this.sleepCategory = (PreferenceCategory) preferenceManager.findPreference("sleep");

            // setCategoriesEnabled also checks enableSwitch. The shared-preference listener is
            // only registered in onStart, so this write does not run onSharedPreferenceChanged.
            this.setCategoriesEnabled(MainActivity.getBoolPreference("switchEnable"));
            this.setExceptListEnabled(MainActivity.getBoolPreference("exceptListSwitch"));

            this.updateTimeOutSummaries();

            this.setSleepTimeItemsEnabled(MainActivity.getBoolPreference("sleepTimeEnable"));
            this.updateSleepTimeSummaries();

            // Falls back to the activity's application context when MainActivity has not set one
            // yet; every service call below needs it.
            if(MainActivity.appContext == null)
                if(this.getActivity() != null)
                    MainActivity.appContext = this.getActivity().getApplicationContext();

            if(MainActivity.appContext != null)
            {
                if(MainActivity.getBoolPreference("switchEnable"))
                {
                    if(MainActivity.getBoolPreference("showChatHead"))
                        startChatHeadService();

                    // With double tap on, startTurnOffService may show the usage access dialog
                    // instead of starting the service. Otherwise the service is still started, but
                    // with the double-tap extra set to false.
                    if(MainActivity.getBoolPreference("doubleTapTurnOff"))
                    {
                        this.startTurnOffService();
                    }
                    else
                    {
                        Intent intent = new Intent(MainActivity.appContext, MyServiceProcess.class);
                        intent.putExtra("EXTRA_DOUBLE_TAP_TURN_OFF", false);

                        MainActivity.appContext.startService(intent);
                    }

                    // The app list is loaded only when the except list is on.
                    if(MainActivity.getBoolPreference("exceptListSwitch"))
                        messageHandler.sendEmptyMessage(loadAppsMessage);
                }
            }
        }
    }

    @Override
    public final void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public final void onPause()
    {
        super.onPause();
        // Pairs with the registration in onResume, so changes made while paused are not handled
        // here.
        this.getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public final void onResume()
    {
        super.onResume();

        // Registered again after each pause; onStart also registers before the first onResume.
        this.getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // Runs on return from the usage access settings opened by UsageAccessClickListener, and on
        // any other resume. Below API 21 nothing in this block runs.
        if((MainActivity.getBoolPreference("doubleTapTurnOff")
                || MainActivity.getBoolPreference("exceptListSwitch"))
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            if(hasUsageAccess())
            {
                if(this.conditionsDialog != null && this.conditionsDialog.isShowing())
                    this.conditionsDialog.dismiss();

                // With doubleTapChanged false, the load message is posted on every such resume.
                // MessageCallback ignores it while a load dialog is showing, and LoadAppsRunnable
                // reuses its cached lists.
                if(this.doubleTapChanged)
                {
                    Intent intent = new Intent(MainActivity.appContext, MyServiceProcess.class);
                    intent.putExtra("EXTRA_DOUBLE_TAP_TURN_OFF", true);

                    MainActivity.appContext.startService(intent);
                }
                else
                {
                    messageHandler.sendEmptyMessage(loadAppsMessage);
                }
            }
            else
            {
                // Access is still missing, so the dialog is shown again, but only if it was
                // created earlier and is not already on screen.
                if(this.conditionsDialog != null && !this.conditionsDialog.isShowing())
                    showConditionsDialog();
            }
        }
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // A null key is ignored.
        if(key != null)
        {
            if(key.equals("switchEnable"))
            {
                // The new value is read back through MainActivity rather than from the
                // sharedPreferences argument.
                boolean enable = MainActivity.getBoolPreference("switchEnable");

                this.setCategoriesEnabled(enable);

                if(enable)
                {
                    // Enabling schedules the alarm, starts the floating head if it is selected,
                    // and sends the sleep schedule if sleep time is on.
                    MainActivity.scheduleAlarm(MainActivity.appContext);

                    if(MainActivity.getBoolPreference("showChatHead"))
                        startChatHeadService();

                    scheduleSleepTime();
                }
                else
                {
                    // switchEnable disabled, all functions will be disabled
                    if(MainActivity.getBoolPreference("showChatHead"))
                        MainActivity.appContext.stopService(new Intent(MainActivity.appContext, PowerHeadService.class));

                    // Disabling stops the floating head when its checkbox is on, removes the alarm
                    // notification and stops MyServiceProcess. The stored settings themselves are
                    // kept.
                    MainActivity.removeAlarmNotification();
                    MainActivity.appContext.stopService(new Intent(MainActivity.appContext, MyServiceProcess.class));
                }
            }
            else if(key.equals("doubleTapTurnOff"))
            {
                if(MainActivity.appContext != null)
                {
                    // Recorded before the access check so that onResume can complete this change
                    // after the user grants usage access.
                    this.doubleTapChanged = true;

                    if(MainActivity.getBoolPreference("doubleTapTurnOff"))
                    {
                        // Execute-apps follows double tap and is enabled only while double tap is
                        // on.
                        this.executeAppsCheck.setEnabled(true);

                        this.startTurnOffService();
                    }
                    else
                    {
                        this.executeAppsCheck.setEnabled(false);

                        // Turning double tap off still starts MyServiceProcess, with the extra set
                        // to false, rather than stopping it.
                        Intent intent = new Intent(MainActivity.appContext, MyServiceProcess.class);
                        intent.putExtra("EXTRA_DOUBLE_TAP_TURN_OFF", false);

                        MainActivity.appContext.startService(intent);
                    }
                }
            }
            else if(key.equals("optimizationNoneCover"))
            {
                // Pocket detection can be changed only while no-cover optimization is on.
                this.pocketCheck.setEnabled(MainActivity.getBoolPreference("optimizationNoneCover"));
            }
            else if(key.equals("optimizationPocket"))
            {
                if(MainActivity.appContext != null)
                {
                    if(MainActivity.getBoolPreference("optimizationPocket"))
                    {
                        Toast.makeText(MainActivity.appContext,
                                this.getString(R.string.place_phone_to_pocket),
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(key.equals("exceptListSwitch"))
            {
                // Clears the double-tap flag so that a later onResume loads apps instead of
                // starting the double-tap service.
                this.doubleTapChanged = false;
                boolean exceptListEnable = MainActivity.getBoolPreference("exceptListSwitch");
                this.setExceptListEnabled(exceptListEnable);

                if(exceptListEnable)
                {
                    // Below API 21 the list loads without an access check.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    {
                        if(!hasUsageAccess())
                        {
                            showConditionsDialog();
                        }
                        else
                        {
                            // load the launchable apps into the except list
                            messageHandler.sendEmptyMessage(loadAppsMessage);
                        }
                    }
                    else
                        messageHandler.sendEmptyMessage(loadAppsMessage);
                }
            }
            else if(key.equals("exceptList"))
            {
                if(sharedPreferences != null)
                {
                    // The selection arrives as a set of package names, which saveExceptList
                    // flattens into numbered keys.
                    Set<String> appNames = sharedPreferences.getStringSet("exceptList", null);
                    // An empty selection is saved too, with a count of 0, so it clears the
                    // exceptions.
                    if(appNames != null)
                    {
                        String[] values = appNames.toArray(new String[appNames.size()]);

                        saveExceptList(values);
                    }
                }
            }
            else if(key.equals("listChooseMode"))
            {
                // Mode "1" selects timeOutOff entry index 2. Mode "2" selects index 6 and also
                // checks the landscape box. Any other mode changes nothing here.
                if(this.chooseModeList.getValue().equals("1"))
                {
                    Toast.makeText(MainActivity.appContext,
                            this.getString(R.string.toast_choose_mode_optimize_notification),
                            Toast.LENGTH_LONG).show();

                    this.timeOutOffList.setValueIndex(2);
                }
                else if(this.chooseModeList.getValue().equals("2"))
                {
                    Toast.makeText(MainActivity.appContext,
                            this.getString(R.string.toast_choose_mode_optimize_game),
                            Toast.LENGTH_LONG).show();

                    this.timeOutOffList.setValueIndex(6);
                    this.landscapeCheck.setChecked(true);
                }
            }
            else if(key.equals("disableInLandscape"))
            {
                // Changing the landscape setting or a timeout by hand sets the mode list back to
                // its first entry.
                this.chooseModeList.setValueIndex(0);
            }
            else if(key.equals("timeOutOff") || key.equals("timeOutOn"))
            {
                this.chooseModeList.setValueIndex(0);
                this.updateTimeOutSummaries();
            }
            else if(key.equals("minuteShutdown")
                    || key.equals("hourShutdown")
                    || key.equals("minuteWakeup")
                    || key.equals("hourWakeup"))
            {
                // A change to any of the four time parts refreshes both summaries and sends the
                // schedule action to MyServiceProcess, whether or not sleep time is on.
                this.updateSleepTimeSummaries();

                Intent intent = new Intent(MainActivity.appContext, MyServiceProcess.class);
                intent.setAction("android.intent.action.ACTION_SET_SCHEDULE");

                MainActivity.appContext.startService(intent);
            }
            else if(key.equals("sleepTimeEnable"))
            {
                this.scheduleSleepTime();
            }
        }
    }

    @Override
    public final void onStart()
    {
        super.onStart();

        // Also registered here, so stored changes are handled from onStart on.
        this.getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // Change listeners are attached on every onStart and replace any set before.
        if(this.enableSwitch != null)
            this.enableSwitch.setOnPreferenceChangeListener(new DisableSleepTimeListener(this));

        // The cover pair is wired only when all three items exist, because their listeners use
        // them.
        if(this.optimizationCoverSwitch != null
                && this.optimizationNoneCoverSwitch != null
                && this.pocketCheck != null)
        {
            this.optimizationCoverSwitch.setOnPreferenceChangeListener(new OptimizationCoverChangeListener(this));

            this.optimizationNoneCoverSwitch.setOnPreferenceChangeListener(new NoneCoverChangeListener(this));
        }

        if(this.chatHeadCheck != null)
            this.chatHeadCheck.setOnPreferenceChangeListener(new ChatHeadChangeListener(this));

        if(this.sleepTimeSwitch != null)
            this.sleepTimeSwitch.setOnPreferenceChangeListener(new SleepTimeEnableListener(this));

        if(this.startTimePreference != null && this.stopTimePreference != null)
        {
            this.startTimePreference.setOnPreferenceClickListener(new StartTimeClickListener(this));

            this.stopTimePreference.setOnPreferenceClickListener(new StopTimeClickListener(this));
        }
    }

    private void setExceptListEnabled(boolean b)
    {
        if(this.exceptListPreference != null)
            this.exceptListPreference.setEnabled(b);

    }

    /**
     * Saves except app list to Shared_Pref.
     *
     * @param values
     *            The user choose app list
     */
    private static void saveExceptList(String[] values)
    {
        // Any failure while saving is swallowed.
        try
        {
            if(values != null)
            {
                // For example, a selection of two packages stores exceptListCount 2 under
                // "exceptList0" and "exceptList1", while an empty selection stores only a count of
                // 0. The order follows the set's iteration.
                MainActivity.saveIntPreference("exceptListCount", values.length);

                int count = 0;

                SharedPreferences.Editor prefs = MainActivity.preferences.edit();
                String key;
                for(String s : values)
                {
                    key = "exceptList" + count;

                    prefs.putString(key, s);
                    prefs.apply();

                    count ++;
                }
            }
        }
        catch(Exception e)
        {
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean hasUsageAccess()
    {
        try
        {
            // Access counts as granted only when the usage-stats app op is MODE_ALLOWED for this
            // app's uid and package. Any other mode, or any exception, returns false.
            AppOpsManager appOps = (AppOpsManager) MainActivity.appContext.getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), MainActivity.appContext.getPackageName());

            return (mode == AppOpsManager.MODE_ALLOWED);
        }
        catch(Exception e)
        {
            return false;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void showConditionsDialog()
    {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
            // Not cancelable, so only the two buttons close the dialog: cancel turns both
            // dependent switches off, and OK opens the usage access settings.
            builder.setCancelable(false);

            builder.setTitle(R.string.conditions_required_title);
            builder.setMessage(R.string.conditions_required_content);

            builder.setNegativeButton(android.R.string.cancel, new ConditionsCancelListener(this));
            builder.setPositiveButton(android.R.string.ok, new UsageAccessClickListener(this));

            // Kept in a field so that onResume can dismiss it once access is granted, or show it
            // again.
            this.conditionsDialog = builder.create();
            this.conditionsDialog.show();
        }
        catch (Exception e)
        {
        }
    }

    private void setCategoriesEnabled(boolean enabled)
    {
        // Nothing changes unless all six categories and the master switch exist.
        if(this.doubleTapCategory != null
                && this.optimizationCategory != null
                && this.exceptCategory != null
                && this.enableSwitch != null
                && this.advanceCategory != null
                && this.timeOutCategory != null
                && this.sleepCategory != null)
        {
            this.doubleTapCategory.setEnabled(enabled);
            // Keeps the master switch in step with the given state.
            this.enableSwitch.setChecked(enabled);

            this.optimizationCategory.setEnabled(enabled);

            this.exceptCategory.setEnabled(enabled);

            this.advanceCategory.setEnabled(enabled);

            this.timeOutCategory.setEnabled(enabled);

            this.sleepCategory.setEnabled(enabled);
        }
    }

    private void updateTimeOutSummaries()
    {
        if(this.timeOutOnList != null && this.timeOutOffList != null)
        {
            // Each stored number is shown divided by 1000 with an "s" suffix; for example, 1500
            // gives "1.5s" and 5000 gives "5.0s". The value 8668 shows the time_out_on_off text
            // instead.
            int timeOutOn = MainActivity.getIntStringPreference("timeOutOn");
            int timeOutOff = MainActivity.getIntStringPreference("timeOutOff");

            if(timeOutOn == 8668)
            {
                this.timeOutOnList.setSummary(this.getResources().getString(R.string.time_out_on_summary)
                        + " "
                        + this.getString(R.string.time_out_on_off));
            }
            else
            {
                // The stored value is read again here rather than taken from timeOutOn.
                this.timeOutOnList.setSummary(this.getResources().getString(R.string.time_out_on_summary)
                        + " "
                        + MainActivity.getIntStringPreference("timeOutOn") / 1000f
                        + "s");
            }

            if(timeOutOff == 8668)
            {
                this.timeOutOffList.setSummary(this.getResources().getString(R.string.time_out_off_summary)
                        + " "
                        + this.getString(R.string.time_out_on_off));
            }
            else
            {
                this.timeOutOffList.setSummary(this.getResources().getString(R.string.time_out_off_summary)
                        + " "
                        + MainActivity.getIntStringPreference("timeOutOff") / 1000f
                        + "s");
            }
        }
    }

    private void updateSleepTimeSummaries()
    {
        // Minutes below 10 get a leading zero, so hour 7 with minute 5 shows "7:05". Hours default
        // to 23 for wakeup and 22 for shutdown, and minutes default to 0.
        int wakeupMinutes = MainActivity.getIntPreference(MainActivity.appContext, "minuteWakeup", 0);
        String wakeupMinuteText = (wakeupMinutes < 10 ? "0" : "") + String.valueOf(wakeupMinutes);

        int shutdownMinutes = MainActivity.getIntPreference(MainActivity.appContext, "minuteShutdown", 0);
        String shutdownMinuteText = (shutdownMinutes < 10 ? "0" : "") + String.valueOf(shutdownMinutes);

        String wakeupTime = MainActivity.getIntPreference(MainActivity.appContext, "hourWakeup", 23)
                + ":"
                + wakeupMinuteText;

        String shutdownTime = MainActivity.getIntPreference(MainActivity.appContext, "hourShutdown", 22)
                + ":"
                + shutdownMinuteText;

        // The stop entry shows the wakeup time and the start entry shows the shutdown time. There
        // is no null check, so both preferences must exist.
        this.stopTimePreference.setSummary(wakeupTime);
        this.startTimePreference.setSummary(shutdownTime);
    }

    final void setSleepTimeItemsEnabled(boolean enabled)
    {
        if(this.startTimePreference != null && this.stopTimePreference != null)
        {
            this.startTimePreference.setEnabled(enabled);
            this.stopTimePreference.setEnabled(enabled);
        }
    }

    /**
     * Sends the schedule action to MyServiceProcess only while sleep time is on; turning sleep
     * time off sends nothing from here.
     */
    private static void scheduleSleepTime()
    {
        if(MainActivity.getBoolPreference("sleepTimeEnable"))
        {
            Intent intent = new Intent(MainActivity.appContext, MyServiceProcess.class);
            intent.setAction("android.intent.action.ACTION_SET_SCHEDULE");

            MainActivity.appContext.startService(intent);
        }
    }

    /**
     * Below API 21 the service starts directly. From API 21 on it needs usage access; without it
     * the conditions dialog is shown, and onResume starts the service later. The method always
     * returns true, and its callers ignore the result.
     */
    private boolean startTurnOffService()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            if(!hasUsageAccess())
            {
                showConditionsDialog();
            }
            else
            {
                Intent intent = new Intent(MainActivity.appContext, MyServiceProcess.class);
                intent.putExtra("EXTRA_DOUBLE_TAP_TURN_OFF", true);

                MainActivity.appContext.startService(intent);
            }
        }
        else
        {
            Intent intent = new Intent(MainActivity.appContext, MyServiceProcess.class);
            intent.putExtra("EXTRA_DOUBLE_TAP_TURN_OFF", true);

            MainActivity.appContext.startService(intent);
        }

        return true;
    }

    static void startChatHeadService()
    {
        if(MainActivity.appContext != null)
        {
          // The floating head service is started only if it is not already running.
          if(!isServiceRunning(MainActivity.appContext, PowerHeadService.class))
          {
              MainActivity.appContext.startService(new Intent(MainActivity.appContext, PowerHeadService.class));
          }
        }
    }

    private static boolean isServiceRunning(Context context, Class<?> serviceClass)
    {
       boolean serviceRunning = false;

        if(context != null)
        {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if(manager != null)
            {
                // Checks at most 100 running services, matching them by class name.
                for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(100))
                {
                    if(service != null)
                    {
                        if (serviceClass.getName().equals(service.service.getClassName()))
                        {
                            serviceRunning = true;
                            break;
                        }
                    }
                }
            }
        }
        return serviceRunning;
    }
}
