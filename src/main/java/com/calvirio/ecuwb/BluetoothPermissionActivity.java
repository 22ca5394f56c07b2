/*
 * Lets a background thread block until the user answers a Bluetooth connect permission prompt,
 * which is shown by this short-lived activity. ensurePermission posts the activity launch to the
 * main looper and waits on a shared static latch. Other callers that arrive while a prompt is open
 * wait on the same latch. The result callback, finishing destruction or a failed launch calls
 * complete, which releases them all, and then the permission is checked again. Only one prompt is
 * attempted while the class stays loaded.
 */
package com.calvirio.ecuwb;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class BluetoothPermissionActivity extends Activity {
    private static final int REQUEST = 1;
    private static final Object LOCK = new Object();
    private static CountDownLatch pending;
    private static boolean attempted;

    private static boolean granted(Context context) {
        // Below API 31 there is no runtime BLUETOOTH_CONNECT permission, so it counts as granted.
        return Build.VERSION.SDK_INT < 31 || context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean ensurePermission(final Context context) {
        if (granted(context)) return true;
        // Waiting on the main thread would block the very looper that must start the activity and
        // deliver its result, so the main thread gets false at once.
        if (Looper.myLooper() == Looper.getMainLooper()) return false;
        final CountDownLatch latch;
        synchronized (LOCK) {
            if (pending != null) {
                latch = pending;
            } else {
                // Once a prompt has been tried and released, later callers get false without
                // another prompt.
                if (attempted) return false;
                attempted = true;
                pending = new CountDownLatch(1);
                latch = pending;
                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        Intent intent = new Intent(context, BluetoothPermissionActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } catch (RuntimeException error) {
                        // A failed launch releases the latch, so waiters return now instead of
                        // sitting out the timeout.
                        complete();
                    }
                });
            }
        }
        try {
            // The await result is ignored, because on a timeout, a release or an interrupt the
            // permission is simply checked again below.
            latch.await(60L, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        return granted(context);
    }

    private static void complete() {
        synchronized (LOCK) {
            if (pending != null) {
                pending.countDown();
                pending = null;
            }
        }
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        if (granted(this)) {
            complete();
            finish();
            return;
        }
        // A non-null state means the activity was recreated, and the first request is still
        // pending.
        if (state == null) {
            requestPermissions(new String[] { Manifest.permission.BLUETOOTH_CONNECT }, REQUEST);
        }
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        if (code == REQUEST) {
            complete();
            finish();
        }
    }

    @Override protected void onDestroy() {
        // Covers the user leaving without a result callback, so waiters are not stranded until the
        // timeout.
        if (isFinishing()) complete();
        super.onDestroy();
    }
}
