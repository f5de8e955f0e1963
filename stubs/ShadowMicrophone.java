/*
 * Stand-in for the microphone: a shadow of MediaRecorder, extending Robolectric's, whose stop()
 * writes the sound it was given (give) to the recorder's output file. Given none, it writes
 * nothing, as a recorder that heard nothing.
 */
package stubs;

import android.media.MediaRecorder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder {
    private static byte[] sound;

    /** The sound that the next recordings hear; null for none. */
    public static void give(byte[] heard) {
        sound = heard;
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        if (sound == null) return;
        try {
            Files.write(Paths.get(getOutputPath()), sound);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
