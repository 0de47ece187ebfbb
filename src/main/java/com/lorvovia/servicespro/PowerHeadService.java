/*
 * Runs a started service that shows a faint launcher icon as a floating window over other apps,
 * and locks the device when that icon is tapped. onCreate gathers the window manager, builds the
 * image view and registers for preference changes. onStartCommand sizes and adds the window and
 * attaches the drag and tap listener. onDestroy removes the window and unregisters. The
 * package-private fields are shared with that listener, which moves the window by editing
 * layoutParams and fills in the policy manager and admin component before calling lockScreen.
 */
package com.lorvovia.servicespro;

import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.lorvovia.multiprocesspreferences.MultiProcessPreferences;
import com.lorvovia.multiprocesspreferences.PreferenceChangeListener;
import com.lorvovia.multiprocesspreferences.PreferencesFactory;
import com.lorvovia.screenonoffpro.MainActivity;
import com.lorvovia.screenonoffpro.R;

public class PowerHeadService extends Service implements PreferenceChangeListener {
    WindowManager windowManager = null;
    ImageView overlayView = null;
    WindowManager.LayoutParams layoutParams = null;
    Context context = null;
    DevicePolicyManager devicePolicyManager = null;
    ComponentName adminComponent = null;
    int posX = 0;
    int posY = 0;
    private MultiProcessPreferences preferences = null;

    /**
     * Scales 68 by the horizontal pixel density relative to the default 160 dpi. For example, an
     * xdpi of 320 gives 2 * 68 = 136 pixels.
     */
    private int getIconSize() {
        return Math.round(
                context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT
                        *
                        68);
    }

    /**
     * Returns false when the key is absent, when preferences is still null because onCreate
     * failed, or when the read throws.
     */
    final boolean getBoolPreference(String key) {
        boolean returnValue = false;
        try {
            returnValue = preferences.getBoolean(key, false);
        } catch (Exception e) {
        }
        return returnValue;
    }

    // Locks the screen, or opens MainActivity when device admin is not active yet.
    static void lockScreen(PowerHeadService service) {
        try {
            // lockNow needs this app to be an active device administrator, so that is checked
            // first and the method falls back to opening MainActivity.
            if (!service.devicePolicyManager.isAdminActive(service.adminComponent)) {
                Intent intent = new Intent(service.context, MainActivity.class);
                // NEW_TASK is needed to start an activity from a service context. CLEAR_TOP clears
                // any activities above an existing MainActivity in its task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                service.startActivity(intent);
            } else {
                if (service.getBoolPreference("playSound")) {
                    try {
                        MediaPlayer mp = MediaPlayer.create(service, R.raw.sound);
                        // The player releases itself when playback ends, so no reference has to be
                        // kept.
                        mp.setOnCompletionListener(MediaPlayer::release);
                        mp.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (service.getBoolPreference("vibrate")) {
                    Vibrator vibrator = (Vibrator) service.context.getSystemService(Context.VIBRATOR_SERVICE);
                    // Vibrate for 100 milliseconds
                    vibrator.vibrate(100);
                    // wait for the vibration before locking
                    try {
                        // This blocks the calling thread for 100 ms so the vibration runs before
                        // the lock. For a tap on the overlay, that is the thread delivering touch
                        // events.
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }

                }

                service.devicePolicyManager.lockNow();
            }
        } catch (SecurityException e) {
            Toast.makeText(service.context, service.getString(R.string.need_active_device_administrator), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // The application context is kept for later system-service lookups, toasts and
            // intents, because it lives as long as the app.
            context = this.getApplicationContext();
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            overlayView = new ImageView(this);
            overlayView.setImageResource(R.mipmap.ic_launcher);
            // An alpha of 80 out of 255 keeps the icon faint over other apps.
            overlayView.setImageAlpha(80);
            preferences = PreferencesFactory.getInstance(this);
            preferences.registerPreferenceChangeListener(this);
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // removeView runs only if onCreate got this far. Clearing windowManager afterward
            // means a later onStartCommand on this instance adds no window.
            if (overlayView != null && windowManager != null) {
                windowManager.removeView(overlayView);
                windowManager = null;
            }
            if (preferences != null) {
                preferences.unregisterPreferenceChangeListener(this);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {
            if (windowManager != null) {
                // This is a square window of getIconSize pixels on each side. TYPE_PHONE places it
                // above ordinary app windows, and FLAG_NOT_FOCUSABLE keeps key input going to the
                // app underneath.
                layoutParams = new WindowManager.LayoutParams(
                        getIconSize(),
                        getIconSize(),
                        WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT
                );

                windowManager.addView(overlayView, layoutParams);
                // The listener is attached after layoutParams is assigned, because its first touch
                // reads x and y from it.
                overlayView.setOnTouchListener(new OverlayDragTouchListener(this));
            }
        } catch (Exception e) {
        }
        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again.
        return START_STICKY;
    }
}
