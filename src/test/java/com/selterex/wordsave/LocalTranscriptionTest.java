package com.selterex.wordsave;

import static com.selterex.wordsave.AppDriver.click;
import static com.selterex.wordsave.AppDriver.launch;
import static com.selterex.wordsave.AppDriver.pick;
import static com.selterex.wordsave.AppDriver.status;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.LocalDocumentsProvider;

/**
 * Local transcription. No Vosk model is served here and libvosk is for x86-64 only, so the tests
 * stop where the app hands the model to Vosk ("Transcribing..."), which both kinds of machine
 * reach.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalTranscriptionTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final List<String> statuses = new ArrayList<>();

    private MainActivity launchRecordingStatuses() {
        MainActivity a = launch();
        ((TextView) a.findViewById(R.id.tvStatus)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) { statuses.add(s.toString()); }
        });
        return a;
    }

    private File modelIn(String path) throws Exception {
        File model = new File(tmp.getRoot(), path);
        new File(model, "am").mkdirs();
        new File(model, "conf").mkdirs();
        Files.write(new File(model, "am/final.mdl").toPath(), "acoustic model".getBytes());
        Files.write(new File(model, "conf/mfcc.conf").toPath(), "--sample-frequency=16000".getBytes());
        return model;
    }

    @Test
    public void copiesTheModelConvertsTheRecordingAndReachesVosk() throws Exception {
        modelIn("models/small-en");
        LocalDocumentsProvider.serve(tmp.getRoot());
        int frames = 800;
        ByteBuffer stereo = ByteBuffer.allocate(frames * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames; i++) stereo.putShort((short) (i * 10)).putShort((short) (i * 30));
        Uri recording = LocalDocumentsProvider.documentUri("call.m4a");
        AudioToWavConverterTest.giveTrack(launch(), recording, stereo.array(), 8000, 2);

        MainActivity a = launchRecordingStatuses();
        pick(a, R.id.btnPickRecording, recording);
        pick(a, R.id.btnPickModelFolder, LocalDocumentsProvider.treeUri("models"));
        click(a, R.id.btnTranscribe);

        assertEquals("acoustic model", new String(Files.readAllBytes(
                new File(a.getFilesDir(), "vosk-model/small-en/am/final.mdl").toPath())));
        byte[] wav = Files.readAllBytes(new File(a.getCacheDir(), "input16k.wav").toPath());
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(1, header.getShort(22));
        assertEquals(16000, header.getInt(24));
        ByteBuffer expected = ByteBuffer.allocate(frames * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int j = 0; j < 2 * frames; j++) expected.putShort((short) (Math.min(j, 2 * frames - 2) * 10));
        assertArrayEquals(expected.array(), Arrays.copyOfRange(wav, 44, wav.length));
        assertTrue(statuses.toString(), statuses.contains("Status: Transcribing..."));
    }

    @Test
    public void refusesWithoutRecordingOrModelAndFindsTheModelAtTheTop() throws Exception {
        modelIn("model");
        new File(tmp.getRoot(), "empty").mkdir();
        LocalDocumentsProvider.serve(tmp.getRoot());
        Uri recording = LocalDocumentsProvider.documentUri("call.m4a");
        AudioToWavConverterTest.giveTrack(launch(), recording, new byte[3200], 16000, 1);
        MainActivity a = launchRecordingStatuses();

        click(a, R.id.btnTranscribe);
        assertEquals("Status: Pick a call recording first.", status(a));

        pick(a, R.id.btnPickRecording, recording);
        click(a, R.id.btnTranscribe);
        assertEquals("Status: Pick the Vosk model folder first (one time).", status(a));

        pick(a, R.id.btnPickModelFolder, LocalDocumentsProvider.treeUri("empty"));
        click(a, R.id.btnTranscribe);
        assertTrue(status(a), status(a).startsWith("Status: Error: Exception: Model folder invalid."));

        statuses.clear();
        pick(a, R.id.btnPickModelFolder, LocalDocumentsProvider.treeUri("model"));
        click(a, R.id.btnTranscribe);
        assertTrue(statuses.toString(), statuses.contains("Status: Transcribing..."));
    }
}
