/*
 * Runs a background service that turns the screen off and on from proximity-sensor readings,
 * locking through the device-admin API and waking through a full wake lock. onCreate reads the
 * multi-process preferences and, when switchEnable is set, goes foreground and registers the
 * sensor listener. onSensorChanged then either acts at once during a call or posts delayed handler
 * messages that a separate handler class carries out. onStartCommand handles daily shutdown and
 * wakeup alarms that flip switchEnable, the overlay toggle extra, and the schedule set and cancel
 * actions. Package-visible helpers such as turnOnScreen, turnOffScreen and isExceptListApp read
 * shared fields like isLandscape, isRotated180 and wakeLock, and releaseResources undoes the
 * sensor, orientation, wake-lock and preference registrations.
 */
package com.lorvovia.servicespro;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v7.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lorvovia.multiprocesspreferences.MultiProcessPreferences;
import com.lorvovia.multiprocesspreferences.PreferenceChangeListener;
import com.lorvovia.multiprocesspreferences.PreferencesFactory;
import com.lorvovia.screenonoffpro.MainActivity;
import com.lorvovia.screenonoffpro.R;
import com.lorvovia.screenonoffpro.TurnOffReceiver;

import java.util.Calendar;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Acts as its own proximity listener and preference listener, so the registrations in onCreate and
 * startForegroundService and the removals in releaseResources all pass this.
 */
public class MyServiceProcess extends Service implements SensorEventListener, PreferenceChangeListener
{
	/**
	 * Application context set in onCreate; used for toasts and for the intents that the static
	 * helpers start.
	 */
	Context context;
	
	private SensorManager sensorManager;
	
	private Sensor proximitySensor;
	
	/**
	 * Kept current by onConfigurationChanged; turnOffScreen skips locking while it is true and
	 * disableInLandscape is set.
	 */
	boolean isLandscape = false;
	
	/**
	 * When true, onSensorChanged locks or wakes immediately instead of posting delayed messages.
	 */
	boolean isCalling = false;
	
	/**
	 * During a call, a near reading does not lock while this is true.
	 */
	boolean isRinging = false;

	/**
	 * Set by the schedule action when today's wakeup time has already passed, so the alarm's
	 * immediate first fire is swallowed once.
	 */
	private boolean wakeupPending = false;
	
	/**
	 * Same as wakeupPending, for the shutdown alarm.
	 */
	private boolean shutdownPending = false;
	
	/**
	 * True only between a successful registerListener and releaseResources; non-call sensor events
	 * are ignored while false, and the wakeup alarm uses it to decide whether to set sensing up
	 * again.
	 */
	private boolean sensorRegistered = false;
	
	/**
	 * Read by the pocket checks: with optimizationPocket set, a near reading turns a lit screen
	 * off at once and turnOnScreen refuses to wake.
	 */
	boolean isRotated180 = false;
	
	/**
	 * Set whenever a schedule alarm arrives; the next of onSensorChanged, turnOnScreenNow or
	 * turnOnScreen to run clears it and does nothing else, so one event after the switch is
	 * dropped.
	 */
	boolean isReregisterSensorService = false;

	PowerManager powerManager;
	
	PowerManager.WakeLock wakeLock;
	
	private AlarmManager alarmManager;
	
	private ComponentName adminComponent;
	
	DevicePolicyManager devicePolicyManager;
	
	private ActivityManager activityManager;
	
	PackageManager packageManager;
	
	OrientationEventListener orientationListener;
	
	/**
	 * Shared with WakeLockReleaser, which is handed this service; both screen-on paths set it to
	 * 5000 before starting that thread.
	 */
	int timeout = 0;
	
	long lastTime = 0;
	
	int doubleTapInterval = 230;
	
	/**
	 * Multi-process store behind every preference helper; each getter catches exceptions and
	 * returns a fallback, so a failed read never throws.
	 */
	private MultiProcessPreferences preferences;
	
	/**
	 * The single 1x1 overlay view; created once in onCreate and added or removed by the double-tap
	 * toggle.
	 */
	private LinearLayout overlayLayout;
	private WindowManager windowManager;
	
	/**
	 * Created with the service on the main thread, so delayed screen messages run there;
	 * onSensorChanged removes pending messages by their what code to cancel a change that has not
	 * fired yet.
	 */
	private final Handler handler = new Handler(new ProcessMessageHandler(this));
	
	/**
	 * Registered for call-state changes in onCreate and unregistered in onDestroy.
	 */
	private final PhoneStateListener phoneListener = new ProcessCallStateListener(this);
	
	/**
	 * Binding always throws, so the service is reachable only through startService intents.
	 */
	@Override
	public IBinder onBind(Intent intent) 
	{
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) 
	{
		
	}

	/**
	 * Any orientation other than landscape, including undefined, clears isLandscape; a null config
	 * leaves it unchanged.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		if(newConfig != null)
		{
			if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				isLandscape = true;
			}
			else
				isLandscape = false;
		}
		
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * The wake lock is built here and again in startForegroundService; with FULL_WAKE_LOCK and
	 * ACQUIRE_CAUSES_WAKEUP an acquire turns the screen on, and ON_AFTER_RELEASE keeps it lit
	 * briefly after release.
	 */
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		context = getApplicationContext();
		
		preferences = PreferencesFactory.getInstance(this);
		preferences.registerPreferenceChangeListener(this);
		
		adminComponent = new ComponentName(this, TurnOffReceiver.class);
		
		devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, this.getClass().getName());
		
		// Only an enabled service goes foreground and registers the sensor; with sleepTimeEnable
		// it also sends itself the schedule action, which onStartCommand handles in a later call.
		if(getBoolPreference("switchEnable"))
		{
			startForegroundService();
			
			Intent intentSchedule = new Intent(context, MyServiceProcess.class);
			if(getBoolPreference("sleepTimeEnable"))
			{
				intentSchedule.setAction("android.intent.action.ACTION_SET_SCHEDULE");
				context.startService(intentSchedule);
			}
		}
		
		((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

		activityManager 		= (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		packageManager 			= getPackageManager();
		
		overlayLayout = new LinearLayout(context);
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		// The overlay starts from the stored preference; later changes arrive through the
		// EXTRA_DOUBLE_TAP_TURN_OFF extra.
		if(getBoolPreference("doubleTapTurnOff"))
		{
			addOverlayView();
		}
	}
	
	@Override
	public void onDestroy()
	{
		// The destroyed instance lets go of its call listener, overlay, sensors and wake lock.
		// While enabled, it also asks for a restart, whose onCreate sets them up again.
		((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		removeOverlayView();
		releaseResources();
		
		if(getBoolPreference("switchEnable"))
		{
			Intent restartIntent = new Intent("android.intent.action.ACTION_RESTART_SERVICE");
			sendBroadcast(restartIntent);
		}
		else
		{
			stopForeground(true);
		}
		
		super.onDestroy();
	}
	
	/**
	 * When enabled it only asks for a restart and keeps its resources; when disabled it releases
	 * them and leaves the foreground.
	 */
	@Override
	public void onLowMemory()
	{
		if(getBoolPreference("switchEnable"))
		{
			Intent restartIntent = new Intent("android.intent.action.ACTION_RESTART_SERVICE");
			sendBroadcast(restartIntent);
		}
		else
		{
			releaseResources();
			stopForeground(true);
		}
		
		super.onLowMemory();
	}

	/**
	 * Every exception is swallowed, so a failing step drops that one reading without stopping
	 * later ones.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) 
	{
		try
		{
			boolean objectNear = false;
			
			if(isReregisterSensorService)
			{
				isReregisterSensorService = false;
			}
			else
			{
				// A proximity reading of exactly 0 counts as near; any other distance counts as
				// far.
				if(event.values[0] == 0.0f)
					objectNear = true;
				
				boolean screenOn;
				
				// isScreenOn is used up to KitKat and isInteractive after it.
				if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
					screenOn = powerManager.isScreenOn();
				else
					screenOn = powerManager.isInteractive();
				
				// During a call the screen follows the sensor at once: near with the screen lit
				// locks unless ringing, and any other reading wakes a dark screen.
				if(isCalling)
				{
					if(objectNear && screenOn && !isRinging)
					{
						lockScreen();	
					}
					else
					{
						if(!screenOn)
							turnOnScreenNow();
					}
				}
				else
				{
					if (sensorRegistered && (event.sensor.getType() == Sensor.TYPE_PROXIMITY))
					{
						// Message 0 turns the screen off, message 1 turns it on
						if(getBoolPreference("optimizationCover"))
						{
							// Cover mode: covering a lit screen schedules off after timeOutOff,
							// uncovering a dark screen schedules on after timeOutOn, and the
							// opposite change cancels the pending message. Example: with
							// timeOutOff 1000, covering for 600 ms then uncovering removes message
							// 0 before it fires, so the screen stays on.
							int timeOutOff 	 = getTimeOutPreference("timeOutOff");
							int timeOutOn  	 = getTimeOutPreference("timeOutOn");
							
							if(event.values[0] == 0.0f)
							{
								if(screenOn)
								{
									Message message = new Message();
									message.what = 0;
									
									handler.sendMessageDelayed(message, timeOutOff);
								}
								else
								{
									handler.removeMessages(1);
								}
							}
							else
							{
								if(screenOn)
								{
									handler.removeMessages(0);
								}
								else
								{
									Message message = new Message();
									message.what = 1;
									
									handler.sendMessageDelayed(message, timeOutOn);
								}
							}
						}
						else
						{
							if(getBoolPreference("optimizationNoneCover"))
							{
								// Wave mode: each cover toggles, scheduling off when lit and on
								// when dark, and uncovering before the delay ends cancels that
								// pending message. Example: a dark screen covered and uncovered
								// within timeOutOn stays dark.
								int timeOutOff 	 = getTimeOutPreference("timeOutOff");
								int timeOutOn  	 = getTimeOutPreference("timeOutOn");
								
								if(event.values[0] == 0.0f)
								{
									if(screenOn)
									{
										Message message = new Message();
										message.what = 0;
										
										handler.sendMessageDelayed(message, timeOutOff);
									}
									else
									{
										Message message = new Message();
										message.what = 1;
										
										handler.sendMessageDelayed(message, timeOutOn);
									}
								}
								else
								{
									if(screenOn)
									{
										handler.removeMessages(0);
									}
									else
									{
										handler.removeMessages(1);
									}
								}
							}
						}
						
						// The pocket check runs after either mode with zero delay, so an
						// upside-down, covered, lit screen goes off on the next handler turn,
						// possibly alongside a delayed message 0 queued above.
						if (getBoolPreference("optimizationPocket"))
						{
							if (event.values[0] == 0.0f && isRotated180 && screenOn)
							{
								Message message = new Message();
								message.what = 0;
								
								handler.sendMessageDelayed(message, 0);
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Returns START_STICKY in every case except the shutdown alarm.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if(intent != null)
		{
			// Schedule alarms carry extraSleepService: true for the shutdown time, false for the
			// wakeup time.
			if(intent.hasExtra("extraSleepService"))
			{
				isReregisterSensorService = true;
				
				if(intent.getBooleanExtra("extraSleepService", false))
				{
					// This consumes the immediate first fire of an alarm whose time had already
					// passed. Only this alarm's flag is reset, since the wakeup alarm may fire at
					// once too.
					if(shutdownPending)
					{
						shutdownPending = false;
						return Service.START_STICKY;
					}
					
					// Turning switchEnable off, releasing and stopping with START_NOT_STICKY keeps
					// the service down until the wakeup alarm starts it again.
					setBoolPreference("switchEnable", false);
					
					releaseResources();
					stopSelf();
					
					return Service.START_NOT_STICKY;
				}
				else
				{
					if(wakeupPending)
					{
						wakeupPending = false;
						
						return Service.START_STICKY;
					}
					
					// Sensing is set up again only if it is not registered yet, or, on Lollipop
					// and later, when the proximity sensor is a wake-up sensor.
					setBoolPreference("switchEnable", true);
					
					if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					{
						if(!sensorRegistered || sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY).isWakeUpSensor())
							startForegroundService();
					}
					else
					{
						if(!sensorRegistered || proximitySensor == null)
							startForegroundService();
					}
	
					return Service.START_STICKY;
				}
			}
			else
			{
				// The overlay toggle is handled apart from switchEnable, so it works while sensing
				// is off.
				if(intent.hasExtra("EXTRA_DOUBLE_TAP_TURN_OFF"))
				{
					if(intent.getBooleanExtra("EXTRA_DOUBLE_TAP_TURN_OFF", false))
					{
						addOverlayView();
					}
					else
					{
						removeOverlayView();
					}
					
					return Service.START_STICKY;
				}
				
				// Schedule actions take effect only while enabled.
				if(getBoolPreference("switchEnable"))
				{
					final String action = intent.getAction();
					
					if (action != null && action.equals("android.intent.action.ACTION_SET_SCHEDULE")) 
					{
						// Old alarms are cancelled first so the new times replace the previous
						// ones.
						cancelSchedule();
						
						if (getAlarmManager() == null)
							return Service.START_STICKY;
						
						int hour;
						int minute;				
						
						hour = getIntPreference("hourShutdown", 22);
						minute = getIntPreference("minuteShutdown", 0);
						
						// Times are placed on today's date. Example: at 23:30 with the default
						// shutdown 22:00, timeSet lies 90 minutes back, shutdownPending is set,
						// the first fire is ignored and the next comes at 22:00 tomorrow through
						// INTERVAL_DAY.
						Calendar calendar = Calendar.getInstance();
						calendar.set(Calendar.HOUR_OF_DAY, hour);
						calendar.set(Calendar.MINUTE, minute);
						calendar.set(Calendar.SECOND, 0);
						
						long timeSet = calendar.getTimeInMillis();
						long currentTimeMillis = System.currentTimeMillis();
						
						// A time already passed today makes the alarm fire at once; that first call is skipped
						if(timeSet < currentTimeMillis)
						{
							shutdownPending = true;
						}
						
						Intent intentSleepScheduleOff = new Intent(this, MyServiceProcess.class);
		
						// Both alarm intents use request code 0 and differ only in this data URI;
						// Intent equality ignores extras, so without distinct data the second
						// PendingIntent would replace the first.
						intentSleepScheduleOff.setData(Uri.parse("timer://" + 1));
						intentSleepScheduleOff.putExtra("extraSleepService", true);
		
						PendingIntent operationOff = PendingIntent.getService(this, 0, intentSleepScheduleOff, PendingIntent.FLAG_UPDATE_CURRENT);
						
						// RTC_WAKEUP matches the wall-clock timeSet.
						getAlarmManager().setRepeating(AlarmManager.RTC_WAKEUP, timeSet, AlarmManager.INTERVAL_DAY, operationOff);
						
						hour = getIntPreference("hourWakeup", 23);
						minute = getIntPreference("minuteWakeup", 0);
						
						// The same calendar is reused; hour, minute and second are all set again,
						// so only its date carries over.
						calendar.set(Calendar.HOUR_OF_DAY, hour);
						calendar.set(Calendar.MINUTE, minute);
						calendar.set(Calendar.SECOND, 0);
					
						timeSet = calendar.getTimeInMillis();
						currentTimeMillis = System.currentTimeMillis();
						
						if(timeSet < currentTimeMillis)
						{
							wakeupPending = true;
						}
						
						Intent intentSleepScheduleOn = new Intent(this, MyServiceProcess.class);
		
						intentSleepScheduleOn.setData(Uri.parse("timer://" + 2));
						intentSleepScheduleOn.putExtra("extraSleepService", false);
						
						PendingIntent operationOn = PendingIntent.getService(this, 0, intentSleepScheduleOn, PendingIntent.FLAG_UPDATE_CURRENT);
						
						getAlarmManager().setRepeating(AlarmManager.RTC_WAKEUP, timeSet, AlarmManager.INTERVAL_DAY, operationOn);
					} 
					else if (action != null && action.equals("android.intent.action.ACTION_CANCEL_SCHEDULE")) 
					{
						cancelSchedule();
					}
				}
				
				return Service.START_STICKY;
			}
		}
		else
		{
			// A null intent comes from the system restarting a sticky service; nothing needs
			// handling.
			return Service.START_STICKY;
		}
	}

	/**
	 * Sends the restart broadcast whenever the task is removed, whether or not switchEnable is
	 * set.
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		Intent restartIntent = new Intent("android.intent.action.ACTION_RESTART_SERVICE");
		sendBroadcast(restartIntent);
	}
	
	/**
	 * Acts only at TRIM_MEMORY_RUNNING_LOW, with the same enabled and disabled split as
	 * onLowMemory.
	 */
	@Override
	public void onTrimMemory(int level)
	{
		super.onTrimMemory(level);

		if(level == TRIM_MEMORY_RUNNING_LOW)
		{
			if(getBoolPreference("switchEnable"))
			{
				Intent restartIntent = new Intent("android.intent.action.ACTION_RESTART_SERVICE");
				sendBroadcast(restartIntent);
			}
			else
			{
				releaseResources();
				stopForeground(true);
			}
		}
	}
	
	/**
	 * Returns the stored int, or defVal when the key is absent; a read error returns 0 instead of
	 * defVal.
	 */
	private int getIntPreference(String key, int defVal)
	{
		try
		{
			return preferences.getInt(key, defVal);
		}
		catch(Exception e)
		{
			return 0;
		}
	}
	
	/**
	 * apply writes asynchronously; errors are dropped.
	 */
	private void setBoolPreference(String key, boolean value)
	{
		try
		{
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(key, value);
			editor.apply();
		}
		catch(Exception e)
		{
		}
	}
	
	private int getIntPreferenceOrZero(String key)
	{
		try
		{
			return preferences.getInt(key, 0);
		}
		catch(Exception e)
		{
			return 0;
		}
	}
	
	/**
	 * Private no-argument helper, distinct from the platform's startForegroundService(Intent). It
	 * posts the ongoing notification, then sets up sensing in a second try block, so a
	 * notification failure does not stop sensor registration.
	 */
	private void startForegroundService()
	{
		try
		{
			Intent notificationIntent = new Intent(this, MainActivity.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			
			PendingIntent pendingIntentContent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
			
			Intent intentStopService = new Intent(this, BroadcastReceiverAction.class);
			intentStopService.setAction("android.intent.action.ACTION_STOP_SERVICE");
			// Request code 101 matches the notification id; FLAG_UPDATE_CURRENT keeps one stop
			// broadcast.
			PendingIntent pendingIntentStopService = PendingIntent.getBroadcast(this, 101, intentStopService, PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
			builder.setWhen(System.currentTimeMillis())
					.setPriority(NotificationCompat.PRIORITY_MIN)
					.setSmallIcon(R.mipmap.ic_launcher).setOngoing(true);
			
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
			{
				builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
			}
			
			Notification notification = builder
					.setContentTitle(getString(R.string.app_name)).setContentText(getString(R.string.stop_application_sub)).setShowWhen(true)
					.setContentIntent(pendingIntentContent)
					// Stop button next to the notification
					.addAction(0, getString(R.string.stop), pendingIntentStopService).build();
			
			if(notification != null)
				startForeground(101, notification);
		}
		catch(Exception e)
		{
			// Sensor setup goes on without the foreground notification
		}
	
		try
		{
			powerManager = (PowerManager) getSystemService(POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, this.getClass().getName());
			
			sensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);

			proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

			// Without a proximity sensor the feature cannot work, so switchEnable is cleared and
			// the user told; the same happens if any setup step throws.
			if (proximitySensor != null)
			{
				sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);

				sensorRegistered = true;
			} 
			else 
			{
				Toast.makeText(context, getString(R.string.do_not_support_proximity), Toast.LENGTH_LONG).show();
				
				setBoolPreference("switchEnable", false);
			}
			
			if(orientationListener == null || !orientationListener.canDetectOrientation())
			{
				enableOrientationDetection();
			}
		}
		catch (Exception e)
		{
			Toast.makeText(context, getString(R.string.do_not_support_proximity), Toast.LENGTH_LONG).show();
			
			setBoolPreference("switchEnable", false);
		}
	}
	
	/**
	 * Undoes startForegroundService and the preference registration from onCreate; the schedule is
	 * kept unless the user turned it off. Clearing sensorRegistered makes later non-call events
	 * no-ops, and afterwards the service gets no preference callbacks.
	 */
	private void releaseResources()
	{	
		if(getBoolPreference("disableSleepTimeByUser"))
		{
			cancelSchedule();
		}
		
		if (proximitySensor != null && sensorManager != null)
		{
			sensorManager.unregisterListener(this, proximitySensor);
			sensorManager.unregisterListener(this);
		}
		
		if (orientationListener != null && orientationListener.canDetectOrientation())
		{
			orientationListener.disable();
		}
		
		if (wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
		
		preferences.unregisterPreferenceChangeListener(this);
	
		sensorRegistered = false;
	}

	/**
	 * Call-time wake: unlike turnOnScreen, it has no pocket check, sound or vibration.
	 */
	final void turnOnScreenNow()
	{
		if(isReregisterSensorService)
		{
			isReregisterSensorService = false;
		}
		else
		{
			if(wakeLock == null)
			{
				powerManager = (PowerManager) getSystemService(POWER_SERVICE);
				wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, this.getClass().getName());
			}
			
			if(wakeLock != null)
			{
				// Wake locks are reference counted by default, so releasing a held lock before
				// acquire keeps the count at one and a single later release frees it.
				if(wakeLock.isHeld())
					wakeLock.release();
				wakeLock.acquire();
				
				timeout = 5000;
				(new Thread(new WakeLockReleaser(this))).start();
			}
		}
	}
	
	/**
	 * Takes the service as an argument and reads its package-visible fields directly.
	 */
	static void turnOnScreen(MyServiceProcess process)
	{
		if(process.isReregisterSensorService)
		{
			process.isReregisterSensorService = false;
		}
		else
		{
			if(process.getBoolPreference("optimizationPocket"))
			{
				if(process.orientationListener == null || !process.orientationListener.canDetectOrientation())
				{
					process.enableOrientationDetection();
				}
				
				// Device turned upside down (in a pocket): keep the screen off
				if(process.isRotated180)
					return;
			}
			
			if(process.wakeLock == null)
			{
				process.powerManager = (PowerManager) process.getSystemService(POWER_SERVICE);
				process.wakeLock = process.powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, process.getClass().getName());
			}
			
			if(process.wakeLock != null)
			{
				if(process.wakeLock.isHeld())
					process.wakeLock.release();
				
				// Sound and vibration run before acquire; vibrate blocks for about 100 ms, so the
				// screen lights after that pause.
				process.playSound();
				process.vibrate();
				
				process.wakeLock.acquire();
				
				process.timeout = 5000;
				(new Thread(new WakeLockReleaser(process))).start();
			}
		}
	}
	
	/**
	 * Without an active admin it opens MainActivity instead of locking. With one, it locks only if
	 * landscape is not excluded and the foreground app is not on the exception list.
	 */
	static void turnOffScreen(MyServiceProcess process)
	{
		try
		{
			if (!process.isAdminActive())
			{
				Intent intent = new Intent(process.context, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				process.startActivity(intent);
			}
			else
			{
				if(process.orientationListener == null || !process.orientationListener.canDetectOrientation())
				{
					process.enableOrientationDetection();
				}
				
				// Example: with disableInLandscape on and isLandscape true, the first clause is
				// false, so nothing happens.
				if ((!process.getBoolPreference("disableInLandscape") || !process.isLandscape)
						&& (!process.getBoolPreference("exceptListSwitch") || !process.isExceptListApp()))
				{
					if (process.wakeLock != null && process.wakeLock.isHeld())
						process.wakeLock.release();
		
					process.playSound();
					process.vibrate();
		
					process.devicePolicyManager.lockNow();
				}
			}
		}
		catch (SecurityException e) 
		{
			Toast.makeText(process.context, process.getString(R.string.need_active_device_administrator), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Compares the foreground package, taken from usage stats or running tasks, with the package
	 * of the default home activity; a containment match counts as home.
	 */
	static boolean isHomeScreenOnTop(MyServiceProcess process)
	{
		String foregroundApp;
		
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH)
			foregroundApp = process.getTopPackage();
		else
			foregroundApp = process.getTopPackageLegacy();
		
		if(foregroundApp != null)
		{
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			
			String launcherPackage = null;
			
			if(process.packageManager != null)
			{
				ResolveInfo resolveInfo = process.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
				
				if(resolveInfo != null)
					launcherPackage = resolveInfo.activityInfo.packageName;
			}
			
			if(foregroundApp.contains(launcherPackage))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Lock path used during calls; unlike turnOffScreen it skips the orientation and landscape
	 * checks.
	 */
	final void lockScreen()
	{
		try
		{
			// With executeApps set, a running service whose class name contains the chat-head path
			// blocks the lock; only the first 100 running services are scanned.
			if (getBoolPreference("executeApps"))
			{
				boolean chatHeadServiceRunning = false;
	
				if (this.context != null)
				{
					ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	
					if (activityManager != null)
					{
						for (ActivityManager.RunningServiceInfo serviceInfo : activityManager.getRunningServices(100))
						{
							if (serviceInfo != null && serviceInfo.service.getClassName().contains("chatheads.service.ChatHeadService"))
							{
								chatHeadServiceRunning = true;
								break;
							}
						}
					}
				}
	
				if (chatHeadServiceRunning)
				{
					return;
				}
			}
	
			if (!isAdminActive())
			{
				Intent intent = new Intent(context, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} 
			else if (!getBoolPreference("exceptListSwitch") || !isExceptListApp())
			{
				if (wakeLock != null && wakeLock.isHeld())
					wakeLock.release();
	
				playSound();
				vibrate();
	
				devicePolicyManager.lockNow();
			}
		}
		catch (SecurityException e) 
		{
			Toast.makeText(context, getString(R.string.need_active_device_administrator), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * lockNow works only while TurnOffReceiver is an active device admin.
	 */
	final boolean isAdminActive()
	{
		return devicePolicyManager.isAdminActive(adminComponent);
	}
	
	/**
	 * Absent keys and read errors both give false, so every feature switch defaults to off.
	 */
	final boolean getBoolPreference(String key)
	{
		try
		{
			return preferences.getBoolean(key, false);
		}
		catch(Exception e)
		{
			return false;
		}
	}
	
	/**
	 * Each call creates a player that releases itself on completion; failures are only logged.
	 */
	final void playSound()
	{
		if(!getBoolPreference("playSound")) 
			return;
		
		try 
		{
			MediaPlayer mp = MediaPlayer.create(this, R.raw.sound);
			mp.setOnCompletionListener(MediaPlayer::release);
			mp.start();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Blocks the calling thread for 100 ms, then cancels the vibration.
	 */
	final void vibrate()
	{
		if(!getBoolPreference("vibrate"))
			return;
		
		Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		vibrator.vibrate(100);
		
		try
		{
			Thread.sleep(100);
			vibrator.cancel();
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Fetched on first use and cached.
	 */
	private AlarmManager getAlarmManager()
	{
		if(alarmManager == null)
		{
			alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		}
		
		return alarmManager;
	}
	
	/**
	 * Rebuilds intents equal to those made by the schedule action, with the same component and
	 * data URI and extras ignored, so the matching PendingIntents are found, removed from the
	 * alarm manager and cancelled.
	 */
	private void cancelSchedule()
	{
		if(getAlarmManager() == null)
			return;
		
		// Cancel the shutdown time
		Intent intentSleepScheduleOff = new Intent(this, MyServiceProcess.class);
		intentSleepScheduleOff.setData(Uri.parse("timer://" + 1));
		
		PendingIntent operationOff = PendingIntent.getService(this, 0, intentSleepScheduleOff, PendingIntent.FLAG_UPDATE_CURRENT);
		
		getAlarmManager().cancel(operationOff);
		operationOff.cancel();
		
		// Cancel the wakeup time
		Intent intentSleepScheduleOn = new Intent(this, MyServiceProcess.class);
		intentSleepScheduleOn.setData(Uri.parse("timer://" + 2));
		
		PendingIntent operationOn = PendingIntent.getService(this, 0, intentSleepScheduleOn, PendingIntent.FLAG_UPDATE_CURRENT);
		
		getAlarmManager().cancel(operationOn);
		operationOn.cancel();
	}
	
	/**
	 * A 1x1 toast-type window at the bottom-start corner; FLAG_NOT_TOUCH_MODAL passes touches
	 * elsewhere to windows behind, and FLAG_WATCH_OUTSIDE_TOUCH still reports them to the view as
	 * outside events. Adding an already added view throws, and the error is dropped.
	 */
	private void addOverlayView()
	{
		try
		{
			final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
					1, //must be (1, 1) not (0, 0)
					1, //must be (1, 1) not (0, 0)
					WindowManager.LayoutParams.TYPE_TOAST,
				    
				    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				         | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				         | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
				         | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,PixelFormat.TRANSLUCENT);
	
			params.gravity = Gravity.BOTTOM | Gravity.START;
			
			if(windowManager != null && overlayLayout != null )
			{
				windowManager.addView(overlayLayout, params);
				overlayLayout.setOnTouchListener(new ProcessTouchListener(this));
			}
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Errors such as removing a view that was never added are swallowed, so the call is harmless
	 * when no overlay is shown.
	 */
	private void removeOverlayView()
	{
		try
		{
			if(windowManager != null && overlayLayout != null)
			{
				windowManager.removeViewImmediate(overlayLayout);
			}
		}
		catch(Exception e)
		{
		}
	}
	
	private String getStringPreference(String key)
	{
		try 
		{
			return preferences.getString(key, "");
		}
		catch(Exception e)
		{
		}
		
		return "";
	}
	
	/**
	 * The list is stored as exceptListCount plus keys exceptList0 to exceptList(count-1). Example:
	 * a count of 2 compares the top package with exceptList0 and exceptList1. A missing top
	 * package or any error gives false.
	 */
	final boolean isExceptListApp()
	{
		try
		{
			String foregroundApp;
			
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH)
			{
				foregroundApp = getTopPackage();
			}
			else
			{
				foregroundApp = getTopPackageLegacy();
			}
			
			if(foregroundApp != null)
			{
				int exceptListCount = getIntPreferenceOrZero("exceptListCount");
				
				for(int i = 0; i < exceptListCount; i++)
				{
					if (foregroundApp.equals(getStringPreference("exceptList" + i)))
					{
						return true;
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		
		return false;
	}
	
	/**
	 * Pre-Lollipop path: the package of the top activity of the first running task.
	 */
	final String getTopPackageLegacy()
	{
		return activityManager.getRunningTasks(1).get(0).topActivity.getPackageName();
	}
	
	/**
	 * Without usage access it opens the settings screen and returns null. Otherwise stats from the
	 * last hour are keyed by last-used time in a TreeMap, so lastKey gives the most recently used
	 * package; of two entries with the same time, the later one in the list is kept.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	final String getTopPackage()
	{
		String topActivity = null;

		if (!hasUsageStatsAccess()) 
		{
			try 
			{
				Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} 
			catch (ActivityNotFoundException e) 
			{
			}

			return topActivity;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
			long time = System.currentTimeMillis();
			// We get usage stats for the last hour
			List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - DateUtils.HOUR_IN_MILLIS, time);
			
			if(stats != null) 
			{
				SortedMap<Long, UsageStats> runningTask = new TreeMap<Long, UsageStats>();
				
				for (UsageStats usageStats : stats)
				{
					runningTask.put(usageStats.getLastTimeUsed(), usageStats);
				}
				
				if (!runningTask.isEmpty())
				{
					topActivity = runningTask.get(runningTask.lastKey()).getPackageName();
				}
			}
		}
		
		return topActivity;
	}
	
	/**
	 * Only MODE_ALLOWED counts; default or denied modes and errors give false.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private boolean hasUsageStatsAccess()
	{
		boolean res = false;
		try
		{
			AppOpsManager appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
			
			if (appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), getPackageName()) == AppOpsManager.MODE_ALLOWED)
				res = true;
		}
		catch(Exception e)
		{
		}
		
		return res;
	}
	
	/**
	 * Builds a new ProcessOrientationListener each time and enables it; callers check
	 * canDetectOrientation first.
	 */
	final void enableOrientationDetection()
	{
		orientationListener = new ProcessOrientationListener(this, this);
		orientationListener.enable();
	}
	
	/**
	 * Timeouts are stored as strings in milliseconds, with "0" as the default. Example: "750"
	 * delays by 750 ms; text that does not parse falls back to 500.
	 */
	final int getTimeOutPreference(String key)
	{
		try
		{
			String res = preferences.getString(key, "0");
			
			// "off" stands for a very long timeout
			 if(res.toLowerCase().equals("off"))
				res = "8668";
			
			return  Integer.parseInt(res);
		}
		catch(Exception e)
		{
			return 500;
		}
	}
}
