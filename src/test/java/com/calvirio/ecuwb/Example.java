/*
 * Runs the whole picker flow as one test, driven by the -Dinput and -Doutput system properties.
 * The input is chosen in open mode and staged, and the output is chosen in save mode. The staged
 * bytes are then copied to the save staging path and committed, and finally the Bluetooth prompt
 * is granted. Each step prints the result lines the activities publish.
 */
package com.calvirio.ecuwb;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.FutureTask;

/**
 * The caller's part, with Robolectric as the Android host:
 * {@code mvn -q test -Dtest=Example -Dinput=FILE -Doutput=FILE}.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test public void run() throws Exception {
        // If either property is missing, new File(null) throws NullPointerException, so both flags
        // are required.
        File input = new File(System.getProperty("input")).getAbsoluteFile();
        File output = new File(System.getProperty("output")).getAbsoluteFile();

        List<String> opened = pick("open", input);
        System.out.println(String.join("\n", opened));
        System.out.println("staged bytes: " + new File(opened.get(1)).length());

        List<String> saved = pick("save", output);
        System.out.println(String.join("\n", saved));
        // Commit writes whatever sits in the save staging file to the destination, so the opened
        // bytes must be placed there first.
        Files.copy(new File(opened.get(1)).toPath(), new File(saved.get(1)).toPath(), StandardCopyOption.REPLACE_EXISTING);
        FilePickerActivityTest.start("commit", "example-commit", "read-eeprom", saved.get(1));
        System.out.println(String.join("\n", FilePickerActivityTest.result("example-commit")));
        System.out.println("output bytes: " + output.length());

        Application app = RuntimeEnvironment.getApplication();
        FutureTask<Boolean> call = BluetoothPermissionActivityTest.ensureOnWorker(app);
        BluetoothPermissionActivityTest.grantPrompt(app, BluetoothPermissionActivityTest.awaitPrompt(app));
        System.out.println("permission: " + call.get());
    }

    /** Starts a request and answers the document picker with the given file. */
    private static List<String> pick(String mode, File document) throws Exception {
        String token = "example-" + mode;
        FilePickerActivityTest.answer(FilePickerActivityTest.start(mode, token, "read-eeprom", null), Activity.RESULT_OK, document);
        return FilePickerActivityTest.result(token);
    }
}
