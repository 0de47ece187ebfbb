/*
 * Robolectric tests that start PowerHeadService, take the one view it adds to the shadowed window
 * manager, and drive it with synthetic touch events. The first test gives the app an active device
 * admin, drags the icon, then taps it. It expects the layout offsets to follow the finger and the
 * keyguard to lock only on the tap. The second test has no admin and expects a tap to launch
 * MainActivity instead.
 */
package com.lorvovia.servicespro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.lorvovia.screenonoffpro.MainActivity;
import com.lorvovia.screenonoffpro.TurnOffReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The floating icon that PowerHeadService adds, touched as a finger does. */
@RunWith(RobolectricTestRunner.class)
public class PowerHeadServiceTest
{
    private final Context context = RuntimeEnvironment.getApplication();

    private ShadowWindowManagerImpl windows()
    {
        return Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
    }

    private static void touch(ImageView icon, int action, float x, float y)
    {
        // Down time and event time are 0 for every event, so only the action and coordinates vary
        // between calls.
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private boolean locked()
    {
        return ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    @Test
    public void iconIsAddedDraggedAndLocksOnAShortTap() throws InterruptedException
    {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Registering TurnOffReceiver as the active admin sends the tap down the locking path, not
        // the fallback checked in the second test.
        shadowOf(dpm).setActiveAdmin(new ComponentName(context, TurnOffReceiver.class));
        ServiceController<PowerHeadService> controller = Robolectric.buildService(PowerHeadService.class).create().startCommand(0, 1);
        // The service's icon is the first view added to the window manager.
        ImageView icon = (ImageView) windows().getViews().get(0);
        PowerHeadService service = controller.get();
        // Known start offsets let the drag be checked: the finger moves +40, -30, so x should
        // become 140 and y 170.
        service.layoutParams.x = 100;
        service.layoutParams.y = 200;

        touch(icon, MotionEvent.ACTION_DOWN, 500, 500);
        touch(icon, MotionEvent.ACTION_MOVE, 540, 470);
        // The pause before release keeps this gesture from counting as a short tap, which the
        // unlocked assertion below confirms.
        Thread.sleep(200);
        touch(icon, MotionEvent.ACTION_UP, 540, 470);

        assertEquals(140, service.layoutParams.x);
        assertEquals(170, service.layoutParams.y);
        assertFalse(locked());

        // Down and up at the same point with no pause make the short tap.
        touch(icon, MotionEvent.ACTION_DOWN, 540, 470);
        touch(icon, MotionEvent.ACTION_UP, 540, 470);
        assertTrue(locked());

        controller.destroy();
        // Destroying the service must remove its icon window.
        assertTrue(windows().getViews().isEmpty());
    }

    @Test
    public void shortTapWithoutAdminOpensMainActivity()
    {
        // No admin is set here, so the tap falls back to opening MainActivity.
        Robolectric.buildService(PowerHeadService.class).create().startCommand(0, 1);
        ImageView icon = (ImageView) windows().getViews().get(0);

        touch(icon, MotionEvent.ACTION_DOWN, 10, 10);
        touch(icon, MotionEvent.ACTION_UP, 10, 10);

        assertFalse(locked());
        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
