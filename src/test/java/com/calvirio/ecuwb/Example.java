package com.calvirio.ecuwb;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.FutureTask;

/**
 * The caller's part, with Robolectric as the Android host:
 * {@code mvn -q test -Dtest=Example -Dinput=FILE -Doutput=FILE}.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test public void run() throws Exception {
        File input = new File(System.getProperty("input")).getAbsoluteFile();
        File output = new File(System.getProperty("output")).getAbsoluteFile();

        String[] opened = pick("open", "read", input);
        System.out.println(String.join("\n", opened));
        System.out.println("staged bytes: " + new File(opened[1]).length());

        String[] saved = pick("save", "read-eeprom", output);
        System.out.println(String.join("\n", saved));
        Files.copy(new File(opened[1]).toPath(), new File(saved[1]).toPath(), StandardCopyOption.REPLACE_EXISTING);
        Intent commit = request("commit", "read-eeprom").putExtra("path", saved[1]);
        Robolectric.buildActivity(FilePickerActivity.class, commit).setup();
        System.out.println(String.join("\n", result("commit")));
        System.out.println("output bytes: " + output.length());

        Application app = RuntimeEnvironment.getApplication();
        FutureTask<Boolean> call = BluetoothPermissionActivityTest.ensureOnWorker(app);
        Intent prompt = BluetoothPermissionActivityTest.awaitPrompt(app);
        Activity activity = Robolectric.buildActivity(BluetoothPermissionActivity.class, prompt).setup().get();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.BLUETOOTH_CONNECT },
                new int[] { PackageManager.PERMISSION_GRANTED });
        System.out.println("permission: " + call.get());
    }

    private static Intent request(String mode, String operation) {
        return new Intent(RuntimeEnvironment.getApplication(), FilePickerActivity.class)
                .putExtra("mode", mode).putExtra("token", "example-" + mode).putExtra("operation", operation);
    }

    /** Starts a request and answers the document picker with the given file. */
    private static String[] pick(String mode, String operation, File document) throws Exception {
        Activity activity = Robolectric.buildActivity(FilePickerActivity.class, request(mode, operation)).setup().get();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
        return result(mode);
    }

    private static String[] result(String mode) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "file-picker/results/example-" + mode + ".result");
        return Files.readAllLines(file.toPath()).toArray(new String[0]);
    }
}
