package com.selterex.wordsave;

import static com.selterex.wordsave.AppDriver.click;
import static com.selterex.wordsave.AppDriver.launch;
import static com.selterex.wordsave.AppDriver.pick;
import static com.selterex.wordsave.AppDriver.setText;
import static com.selterex.wordsave.AppDriver.status;
import static com.selterex.wordsave.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.TranscriptionServer;

/** Transcription and auto-format on the server, against the transcription-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    private static final String SECRET = "YOUR_SHARED_SECRET";
    private static final Uri RECORDING = Uri.parse("content://stubs.documents/document/speech");

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private TranscriptionServer server;

    private MainActivity launchAgainstServer(String secret) throws Exception {
        server = new TranscriptionServer(secret);
        Prefs.setServerUrl(RuntimeEnvironment.getApplication(), server.url());
        return launch();
    }

    @After
    public void stopServer() {
        if (server != null) server.close();
    }

    private void pickRecording(MainActivity a, byte[] pcm, int rate, int channels) throws Exception {
        AudioToWavConverterTest.giveTrack(a, RECORDING, pcm, rate, channels);
        pick(a, R.id.btnPickRecording, RECORDING);
    }

    @Test
    public void cloudTranscriptionUploadsA16kMonoWavAndShowsTheServersText() throws Exception {
        File speech = tmp.newFile("speech.wav");
        Process espeak = new ProcessBuilder("espeak-ng", "-w", speech.getPath(), "hello world how are you today")
                .inheritIO().start();
        assertEquals(0, espeak.waitFor());
        AudioInputStream in = AudioSystem.getAudioInputStream(speech);
        AudioFormat format = in.getFormat();
        byte[] pcm = in.readAllBytes();
        MainActivity a = launchAgainstServer(SECRET);
        pickRecording(a, pcm, (int) format.getSampleRate(), format.getChannels());

        click(a, R.id.btnTranscribeCloud);

        assertEquals("Status: Cloud transcription complete.", status(a));
        assertFalse(text(a, R.id.etTranscript).isEmpty());
        ByteBuffer wav = ByteBuffer.wrap(server.lastWav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(1, wav.getShort(22));
        assertEquals(16000, wav.getInt(24));
        long samples = (long) pcm.length / 2 * 16000 / (int) format.getSampleRate();
        assertEquals(44 + 2 * samples, server.lastWav.length);
    }

    @Test
    public void wrongSecretIsReportedAndTheSecretSetInPrefsIsSent() throws Exception {
        MainActivity a = launchAgainstServer("another secret");
        pickRecording(a, new byte[3200], 16000, 1);

        click(a, R.id.btnTranscribeCloud);

        assertTrue(status(a), status(a).startsWith("Status: Transcribe failed: HTTP 401 "));

        Prefs.setSharedSecret(a, "another secret");
        setText(a, R.id.etTranscript, "sent with the set secret");
        click(a, R.id.btnAutoFormat);

        assertEquals("Status: Formatted.", status(a));
    }

    @Test
    public void autoFormatReplacesTheEditorTextWithThePunctuatedText() throws Exception {
        MainActivity a = launchAgainstServer(SECRET);
        setText(a, R.id.etTranscript, "hello world. how are you");

        click(a, R.id.btnAutoFormat);

        assertEquals("Hello world. How are you.", text(a, R.id.etTranscript));
        assertEquals("Status: Formatted.", status(a));
    }

    @Test
    public void emptyEditorSendsNothingToFormat() throws Exception {
        MainActivity a = launchAgainstServer(SECRET);
        setText(a, R.id.etTranscript, "  \n ");

        click(a, R.id.btnAutoFormat);

        // A request would have ended in "Format failed: empty response." from the stand-in.
        assertEquals("Status: Nothing to format yet.", status(a));
        assertEquals("  \n ", text(a, R.id.etTranscript));
    }
}
