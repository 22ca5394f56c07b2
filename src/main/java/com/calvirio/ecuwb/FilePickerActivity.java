/*
 * Bridges a caller to the Android document picker through files. Launch extras give a mode, a
 * token and an operation, and each outcome is written as lines to
 * file-picker/results/<token>.result under the app files directory. "open" copies the chosen
 * document into a private per-token staging file and reports its path and display name. "save"
 * creates an empty staging file and stores its destination URI in shared preferences, keyed by the
 * staging path. A later "commit" launch with that path copies the staged bytes to the destination,
 * so commit only works after a successful save.
 */
package com.calvirio.ecuwb;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class FilePickerActivity extends Activity {
    private static final String PREFS = "ecuwb_file_picker";
    private static final int PICK_DOCUMENT = 1;

    private String mode;
    private String token;
    private String operation;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent launch = getIntent();
        mode = launch.getStringExtra("mode");
        token = launch.getStringExtra("token");
        operation = launch.getStringExtra("operation");
        // The token becomes part of file paths, so names with separators or dot names are
        // rejected, and they get no result file.
        if (token == null || token.isEmpty() || !isPlainName(token)) {
            finish();
            return;
        }
        // Commit shows no picker; it works only from the mapping stored by a previous save.
        if ("commit".equals(mode)) {
            commitOutput(launch.getStringExtra("path"));
            finish();
            return;
        }
        // Do not launch a second picker if Android recreates this bridge activity while the
        // first picker is still open. The original result intent will still be delivered.
        if (savedInstanceState != null) return;
        Intent picker;
        if ("open".equals(mode)) {
            picker = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            picker.setType("*/*");
        } else if ("save".equals(mode)) {
            picker = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            picker.putExtra(Intent.EXTRA_TITLE, defaultFileName(operation));
            // Identification output is text, and every other operation is saved as raw bytes.
            picker.setType("identify".equals(operation) ? "text/plain" : "application/octet-stream");
        } else {
            writeResult("ERROR", "Unknown picker mode");
            finish();
            return;
        }
        picker.addCategory(Intent.CATEGORY_OPENABLE);
        picker.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            startActivityForResult(picker, PICK_DOCUMENT);
        } catch (Exception error) {
            writeResult("ERROR", message(error));
            finish();
        }
    }

    @Override protected void onActivityResult(int request, int resultCode, Intent data) {
        super.onActivityResult(request, resultCode, data);
        if (request != PICK_DOCUMENT) return;
        // A cancelled or empty pick writes the single line CANCEL.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            writeResult("CANCEL");
            finish();
            return;
        }
        Uri uri = data.getData();
        // Only the read and write grant bits are passed on, since the other returned flags are not
        // access modes.
        int permissions = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try { getContentResolver().takePersistableUriPermission(uri, permissions); }
        catch (SecurityException ignored) { /* Temporary content-provider permission is sufficient for one operation. */ }
        try {
            String displayName = safeDisplayName(uri);
            File staging = stagingFile(displayName);
            if ("open".equals(mode)) {
                try (InputStream input = getContentResolver().openInputStream(uri);
                     FileOutputStream output = new FileOutputStream(staging, false)) {
                    if (input == null) throw new IllegalStateException("The selected document could not be opened");
                    copy(input, output);
                }
            } else {
                // Create and truncate the private staging file; the chosen destination is
                // remembered so the staged output can be committed to it later.
                new FileOutputStream(staging, false).close();
                // Key is the absolute staging path and value the destination URI, which is the
                // same path a later commit launch passes as "path".
                getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(staging.getAbsolutePath(), uri.toString()).apply();
            }
            // Success writes three lines: OK, the staging file path and the display name.
            writeResult("OK", staging.getAbsolutePath(), displayName);
        } catch (Exception error) {
            writeResult("ERROR", message(error));
        }
        finish();
    }

    private void commitOutput(String stagingPath) {
        if (stagingPath == null || stagingPath.isEmpty()) {
            writeResult("ERROR", "Missing Android staging path");
            return;
        }
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // No mapping means there was no save for this path, or it was already committed and
        // removed.
        String uriText = prefs.getString(stagingPath, null);
        if (uriText == null) {
            writeResult("ERROR", "The selected Android output destination is no longer available");
            return;
        }
        try (FileInputStream input = new FileInputStream(stagingPath);
             OutputStream output = getContentResolver().openOutputStream(Uri.parse(uriText), "wt")) {
            if (output == null) throw new IllegalStateException("The selected output document could not be opened");
            copy(input, output);
            // The mapping is removed only after a complete copy, so a failed commit can be retried
            // with the same path.
            prefs.edit().remove(stagingPath).apply();
            writeResult("OK");
        } catch (Exception error) {
            writeResult("ERROR", message(error));
        }
    }

    private File stagingFile(String displayName) throws Exception {
        // Per-token directories keep the same display name picked under different tokens from
        // colliding.
        File directory = new File(getFilesDir(), "file-picker/staging/" + token);
        if (!directory.exists() && !directory.mkdirs()) throw new IllegalStateException("Could not create the Android file staging directory");
        // Any character outside letters, digits, dot, underscore and hyphen becomes an underscore,
        // e.g. "my file (1).bin" becomes "my_file__1_.bin".
        String safeName = displayName.replaceAll("[^A-Za-z0-9._-]", "_");
        if (safeName.isEmpty()) safeName = defaultFileName(operation);
        return new File(directory, safeName);
    }

    private String safeDisplayName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String value = cursor.getString(0);
                // Blank names fall through to the last URI path segment.
                if (value != null && !value.trim().isEmpty()) return oneLine(value);
            }
        } catch (Exception ignored) { /* fall back to the document URI segment */ }
        String segment = uri.getLastPathSegment();
        return segment == null || segment.isEmpty() ? defaultFileName(operation) : oneLine(segment);
    }

    private static boolean isPlainName(String name) {
        // getName returns only the last path component, so "a/b" gives "b", fails the equality,
        // and is rejected.
        return !".".equals(name) && !"..".equals(name) && name.equals(new File(name).getName());
    }

    private static String defaultFileName(String operation) {
        if ("identify".equals(operation)) return "ecu-identification.txt";
        // e.g. operation "read-eeprom" gives "ecu-read.e2p", while null or any name without
        // "eeprom" gives "ecu-read.bin".
        return operation != null && operation.contains("eeprom") ? "ecu-read.e2p" : "ecu-read.bin";
    }

    private void writeResult(String... lines) {
        File resultDirectory = new File(getFilesDir(), "file-picker/results");
        if (!resultDirectory.exists() && !resultDirectory.mkdirs()) return;
        // Lines are written to .tmp, synced and then renamed, so the .result file only appears
        // once all lines are on disk.
        File temporary = new File(resultDirectory, token + ".tmp");
        File result = new File(resultDirectory, token + ".result");
        try (FileOutputStream output = new FileOutputStream(temporary, false)) {
            // oneLine keeps each value on exactly one line, so a message containing newlines
            // cannot shift the later lines.
            for (String line : lines) output.write((oneLine(line) + '\n').getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
            if (!temporary.renameTo(result)) throw new IllegalStateException("Could not publish file picker result");
        } catch (Exception ignored) {
            temporary.delete();
        }
    }

    private static void copy(InputStream input, OutputStream output) throws Exception {
        byte[] buffer = new byte[65536];
        int read;
        while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
        output.flush();
    }

    private static String message(Exception error) {
        String value = error.getMessage();
        // An exception without a message reports its class name, e.g. "NullPointerException".
        return oneLine(value == null || value.isEmpty() ? error.getClass().getSimpleName() : value);
    }

    private static String oneLine(String value) {
        return value == null ? "" : value.replace('\r', ' ').replace('\n', ' ');
    }
}
