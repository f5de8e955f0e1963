package com.selterex.wordsave;

import static com.selterex.wordsave.AppDriver.click;
import static com.selterex.wordsave.AppDriver.launch;
import static com.selterex.wordsave.AppDriver.status;
import static com.selterex.wordsave.AppDriver.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ShadowMicrophone;

/** Dictation, with the microphone stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DictationTest {
    private static final int[] LOCKED = {R.id.btnPickRecording, R.id.btnPickModelFolder,
            R.id.btnTranscribe, R.id.btnTranscribeCloud, R.id.btnAutoFormat};

    private static void assertLocked(MainActivity a, boolean locked) {
        for (int id : LOCKED) assertEquals(!locked, a.findViewById(id).isEnabled());
        assertTrue(a.findViewById(R.id.btnDictate).isEnabled());
    }

    private static MainActivity launchWithMicrophone(byte[] sound) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowMicrophone.give(sound);
        return launch();
    }

    @Test
    public void dictationBecomesThePickedRecording() throws Exception {
        byte[] sound = "an m4a file's bytes".getBytes();
        MainActivity a = launchWithMicrophone(sound);

        click(a, R.id.btnDictate);
        assertEquals("Stop", text(a, R.id.btnDictate));
        assertLocked(a, true);

        click(a, R.id.btnDictate);
        assertEquals("Dictate", text(a, R.id.btnDictate));
        assertLocked(a, false);
        assertEquals("Status: Dictation saved. Ready to transcribe.", status(a));

        File[] saved = a.getExternalFilesDir(Environment.DIRECTORY_MUSIC).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".m4a"));
        assertArrayEquals(sound, Files.readAllBytes(saved[0].toPath()));
        Field picked = MainActivity.class.getDeclaredField("selectedRecordingUri");
        picked.setAccessible(true);
        Uri uri = (Uri) picked.get(a);
        assertTrue(uri.toString(), uri.toString().startsWith("content://com.selterex.wordsave.fileprovider/"));
        assertArrayEquals(sound, a.getContentResolver().openInputStream(uri).readAllBytes());
    }

    @Test
    public void silentDictationIsReportedAndNotPicked() throws Exception {
        MainActivity a = launchWithMicrophone(null);
        click(a, R.id.btnDictate);
        click(a, R.id.btnDictate);

        assertTrue(status(a), status(a).startsWith("Status: Dictation failed (empty file)."));
        assertLocked(a, false);
    }

    @Test
    public void refusedMicrophonePermissionIsReported() throws Exception {
        MainActivity a = launch();
        click(a, R.id.btnDictate);

        int request = shadowOf(a).getLastRequestedPermission().requestCode;
        a.onRequestPermissionsResult(request, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals("Status: Microphone permission denied.", status(a));
        assertEquals("Dictate", text(a, R.id.btnDictate));
    }
}
