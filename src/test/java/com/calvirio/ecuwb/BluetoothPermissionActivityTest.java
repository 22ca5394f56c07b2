/*
 * Exercises the Bluetooth connect permission handshake under Robolectric. ensurePermission is
 * called from a worker thread, the main looper is driven until the prompt activity launches, and
 * then that activity's request is answered. The helpers must run in the order ensureOnWorker,
 * awaitPrompt, grantPrompt, because the worker stays blocked until the prompt is answered; Example
 * reuses them. The test also checks that a call on the main thread returns false without
 * prompting.
 */
package com.calvirio.ecuwb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPermissionActivityTest {
    private static final String[] CONNECT = { Manifest.permission.BLUETOOTH_CONNECT };

    /** Calls ensurePermission on a worker thread, as the app's caller does. */
    static FutureTask<Boolean> ensureOnWorker(Application app) {
        // FutureTask lets the caller collect the boolean, or the thrown exception, with a timeout.
        FutureTask<Boolean> call = new FutureTask<>(() -> BluetoothPermissionActivity.ensurePermission(app));
        new Thread(call).start();
        return call;
    }

    /** Runs the main looper, as Android would, until the prompt activity is started. */
    static Intent awaitPrompt(Application app) throws InterruptedException {
        Intent prompt = null;
        // Polls at most 500 times with 10 ms sleeps, about five seconds, and returns null if
        // nothing was started in that time.
        for (int i = 0; i < 500 && prompt == null; i++) {
            Thread.sleep(10);
            // Idling the main looper runs what the worker posted to it; without this the start
            // request would never reach the shadow application.
            shadowOf(Looper.getMainLooper()).idle();
            prompt = shadowOf(app).getNextStartedActivity();
        }
        return prompt;
    }

    /** Starts the prompt activity and answers its request with a grant, as the user would. */
    static Activity grantPrompt(Application app, Intent prompt) {
        Activity activity = Robolectric.buildActivity(BluetoothPermissionActivity.class, prompt).setup().get();
        // The shadow grant comes before the callback, so a permission check made inside
        // onRequestPermissionsResult sees the granted state.
        shadowOf(app).grantPermissions(CONNECT);
        activity.onRequestPermissionsResult(1, CONNECT, new int[] { PackageManager.PERMISSION_GRANTED });
        return activity;
    }

    @Test public void promptsOncePerProcessAndReturnsTheRealState() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Called on the test's main thread, this returns false and, as the next assertion checks,
        // starts no activity.
        assertFalse(BluetoothPermissionActivity.ensurePermission(app));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        FutureTask<Boolean> call = ensureOnWorker(app);
        Intent prompt = awaitPrompt(app);
        assertEquals(BluetoothPermissionActivity.class.getName(), prompt.getComponent().getClassName());
        Activity activity = grantPrompt(app, prompt);
        assertArrayEquals(CONNECT, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(call.get(5, TimeUnit.SECONDS));
        assertTrue(activity.isFinishing());

        // With the permission now denied, the worker call must return false at once and start no
        // second prompt.
        shadowOf(app).denyPermissions(CONNECT);
        shadowOf(app).clearNextStartedActivities();
        assertFalse(ensureOnWorker(app).get(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
