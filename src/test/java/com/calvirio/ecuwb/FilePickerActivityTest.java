/*
 * Tests FilePickerActivity, which reads mode, token, operation and path extras and launches the
 * system document picker. It publishes the outcome as a token-named text file under
 * file-picker/results in the app files directory. The first line is OK, CANCEL or ERROR, followed
 * by a staging path and display name, or by a message. Open copies the chosen document into
 * staging, while save hands back a staging path that a later commit writes to the destination
 * once.
 */
package com.calvirio.ecuwb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilePickerActivityTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    static Activity start(String mode, String token, String operation, String path) {
        // Every extra is set even when null, and commit's missing-path case depends on a null
        // path.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FilePickerActivity.class)
                .putExtra("mode", mode).putExtra("token", token).putExtra("operation", operation).putExtra("path", path);
        // setup() drives the activity through create, start and resume, so the picker launch or
        // the result file already exists on return.
        return Robolectric.buildActivity(FilePickerActivity.class, intent).setup().get();
    }

    private static Intent picker(Activity activity) {
        // This consumes the recorded launch, so tests that inspect the intent and still answer it
        // use peek first.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    static void answer(Activity activity, int resultCode, File document) {
        // A null document sends no data intent, which is how the cancelled picker case is driven.
        Intent data = document == null ? null : new Intent().setData(Uri.fromFile(document));
        shadowOf(activity).receiveResult(picker(activity), resultCode, data);
    }

    private static File results() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "file-picker/results");
    }

    static List<String> result(String token) throws Exception {
        return Files.readAllLines(new File(results(), token + ".result").toPath());
    }

    @Test public void openStagesTheChosenDocument() throws Exception {
        File document = folder.newFile("ecu read(1).bin");
        // The zero and 0xff bytes check that the copy is byte for byte.
        byte[] bytes = { 1, 2, 3, 0, (byte) 0xff };
        Files.write(document.toPath(), bytes);
        Activity activity = start("open", "t1", "read", null);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
        answer(activity, Activity.RESULT_OK, document);
        List<String> lines = result("t1");
        assertEquals("OK", lines.get(0));
        assertTrue(lines.get(1), lines.get(1).endsWith("/file-picker/staging/t1/ecu_read_1_.bin"));
        assertEquals("ecu read(1).bin", lines.get(2));
        assertArrayEquals(bytes, Files.readAllBytes(new File(lines.get(1)).toPath()));
        assertTrue(activity.isFinishing());
    }

    @Test public void cancelledPickerAndUnknownModeAreReported() throws Exception {
        answer(start("open", "t2", "read", null), Activity.RESULT_CANCELED, null);
        assertEquals(List.of("CANCEL"), result("t2"));
        start("print", "t3", "read", null);
        assertEquals(List.of("ERROR", "Unknown picker mode"), result("t3"));
    }

    @Test public void unsafeTokensPublishNothing() {
        // Each of these tokens must make the activity finish without launching the picker, and
        // none may create the results directory.
        for (String token : Arrays.asList("", "..", "a/b")) {
            Activity activity = start("open", token, "read", null);
            assertTrue(activity.isFinishing());
            assertNull(shadowOf(activity).getNextStartedActivityForResult());
        }
        assertFalse(results().exists());
    }

    @Test public void saveThenCommitWritesTheDestinationOnce() throws Exception {
        // The operation sets the suggested title and MIME type: identify gets a plain text file,
        // and read-eeprom gets a binary e2p file.
        Intent identify = picker(start("save", "t4", "identify", null));
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, identify.getAction());
        assertEquals("ecu-identification.txt", identify.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("text/plain", identify.getType());
        Activity save = start("save", "t5", "read-eeprom", null);
        Intent eeprom = shadowOf(save).peekNextStartedActivityForResult().intent;
        assertEquals("ecu-read.e2p", eeprom.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("application/octet-stream", eeprom.getType());
        File destination = new File(folder.getRoot(), "dump.e2p");
        answer(save, Activity.RESULT_OK, destination);
        String staging = result("t5").get(1);
        byte[] bytes = { 9, 8, 7 };
        // The bytes written to the staging path here are what the commit copies to the
        // destination.
        Files.write(new File(staging).toPath(), bytes);

        start("commit", "t6", "read-eeprom", staging);
        assertEquals(List.of("OK"), result("t6"));
        assertArrayEquals(bytes, Files.readAllBytes(destination.toPath()));
        // A second commit on the same staging path fails, so each saved destination is written
        // only once.
        start("commit", "t7", "read-eeprom", staging);
        assertEquals(List.of("ERROR", "The selected Android output destination is no longer available"), result("t7"));
        start("commit", "t8", "read-eeprom", null);
        assertEquals(List.of("ERROR", "Missing Android staging path"), result("t8"));
    }
}
