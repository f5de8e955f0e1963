/*
 * Turns an audio recording or a microphone dictation into editable text, either on the device with
 * a Vosk model copied from a user-picked folder, or by uploading a 16 kHz mono WAV to a server
 * whose address and secret come from Prefs. Transcription, auto-formatting, saving and PDF writing
 * for print all run on one single-thread executor, so jobs run one at a time in the order they
 * were submitted, and results are posted back to the UI thread. selectedRecordingUri and
 * modelTreeUri are shared state: the document pickers or dictation set them, and the transcription
 * paths read them. setBusy and setReady lock and unlock the two transcribe buttons around a job,
 * and the editor text can then be saved as TXT or PDF or printed.
 */
package com.selterex.wordsave;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.vosk.Model;

public class MainActivity extends AppCompatActivity {

    // ===== CLOUD FORMAT =====
    // The server's address is a setting kept by Prefs.

    // The secret sent in the X-WordSave-Secret header is a setting kept by Prefs.

    // UI
    private TextView tvStatus;
    /**
     * The transcription paths overwrite this text, and formatting, saving and printing read from
     * it.
     */
    private EditText etTranscript;

    // Dictate button reference (for Dictate/Stop text changes)
    private Button btnDictate;

    // Selections
    private Uri selectedRecordingUri = null;
    /**
     * Restored from Prefs in onCreate, so this can be non-null before the folder picker is used in
     * the current session.
     */
    private Uri modelTreeUri = null;

    // Launchers
    private ActivityResultLauncher<String[]> pickAudioLauncher;
    /**
     * These launchers are assigned in setupLaunchers during onCreate, because AndroidX requires
     * activity-result registration before the activity is started.
     */
    private ActivityResultLauncher<Uri> pickModelFolderLauncher;

    // Save launchers (TXT/PDF)
    private ActivityResultLauncher<String> saveTxtLauncher;
    /**
     * Each save launcher opens a create-document picker, then writes the editor text to the chosen
     * location on the worker thread.
     */
    private ActivityResultLauncher<String> savePdfLauncher;

    // Background execution
    private final ExecutorService bg = Executors.newSingleThreadExecutor();

    // Cloud HTTP client
    private final OkHttpClient http = new OkHttpClient();

    // ===================== Dictation (Mic -> M4A) =====================

    private ActivityResultLauncher<String> micPermLauncher;

    /**
     * Non-null only from startDictation until cleanupRecorder runs.
     */
    private MediaRecorder recorder = null;
    /**
     * The Dictate button's click handler reads this flag to choose between starting and stopping.
     */
    private boolean isRecording = false;
    /**
     * The latest dictation output, which is kept after stopping so it can be shared through
     * FileProvider as the selected recording.
     */
    private File dictationFile = null;

    /* ===================== STATUS HELPERS ===================== */

    private void setBusy(String msg) {
        // The work is posted to the UI thread, so worker-thread jobs can call this. It disables
        // only the two transcribe buttons and leaves the other buttons alone.
        runOnUiThread(() -> {
            tvStatus.setText(getString(R.string.status) + msg);

            View btn = findViewById(R.id.btnTranscribe);
            if (btn != null) btn.setEnabled(false);

            // Also disable cloud button while busy
            View cloudBtn = findViewById(R.id.btnTranscribeCloud);
            if (cloudBtn != null) cloudBtn.setEnabled(false);
        });
    }

    /**
     * The counterpart of setBusy. It uses the R.string.status2 prefix and enables both transcribe
     * buttons again.
     */
    private void setReady(String msg) {
        runOnUiThread(() -> {
            tvStatus.setText(getString(R.string.status2) + msg);

            View btn = findViewById(R.id.btnTranscribe);
            if (btn != null) btn.setEnabled(true);

            // Re-enable cloud button when idle
            View cloudBtn = findViewById(R.id.btnTranscribeCloud);
            if (cloudBtn != null) cloudBtn.setEnabled(true);
        });
    }

    /*
     * ===================== AUTO FORMAT =====================
     *
     * Sends the editor contents to the `/api/format` endpoint
     * and replaces the text in place with the formatted result.
     */
    private void autoFormatTranscript() {
        // The text is read on the UI thread before the worker starts, and it is trimmed.
        // Whitespace-only input counts as empty, so no request is sent for it.
        final String raw = etTranscript.getText().toString().trim();
        if (raw.isEmpty()) {
            setReady("Nothing to format yet.");
            return;
        }

        setBusy("Auto-formatting (adding punctuation)...");

        bg.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                // The request JSON has the form {"text": <trimmed editor text>, "mode":
                // "punctuate"}.
                payload.put("text", raw);
                payload.put("mode", "punctuate");

                RequestBody body = RequestBody.create(
                        payload.toString(),
                        MediaType.parse("application/json; charset=utf-8")
                );

                // The path is appended to the stored server URL by plain concatenation, so a
                // stored base that ends in a slash produces a double slash before "api".
                Request req = new Request.Builder()
                        .url(Prefs.getServerUrl(this) + "/api/format")
                        .addHeader("X-WordSave-Secret", Prefs.getSharedSecret(this))
                        .post(body)
                        .build();

                // try-with-resources closes the response on every return path, including the early
                // failure returns.
                try (Response resp = http.newCall(req).execute()) {
                    // For a non-2xx status, only the code is shown and the response body is never
                    // read.
                    if (!resp.isSuccessful()) {
                        setReady("Format failed: HTTP " + resp.code());
                        return;
                    }

                    String respBody = resp.body() != null ? resp.body().string() : "";
                    // Expected response: { formatted:"..." }
                    JSONObject json = new JSONObject(respBody);
                    // optString yields "" when the key is missing. A body that is not JSON throws
                    // instead and reaches the catch block below.
                    String formatted = json.optString("formatted", "").trim();

                    if (formatted.isEmpty()) {
                        setReady("Format failed: empty response.");
                        return;
                    }

                    // The editor update is posted to the UI thread. setReady posts after it, so
                    // the text appears before the status reads "Formatted.".
                    runOnUiThread(() -> etTranscript.setText(formatted));
                    setReady("Formatted.");
                }
            } catch (Exception e) {
                setReady("Format error: " + e.getMessage());
            }
        });
    }

    /* =====================CLOUD TRANSCRIBE ===================== */
    /**
     * Uploads the selected recording as a 16 kHz mono WAV:
     *  - POST /api/transcribe
     *  - form-data key: "file"
     *  - header: X-WordSave-Secret
     *  - expects JSON: {"text":"..."}
     */
    private void cloudTranscribeSelectedRecording() {
        // Without a selected recording nothing is queued, and the buttons are enabled again.
        if (selectedRecordingUri == null) {
            setReady("Pick a call recording first.");
            return;
        }

        setBusy("Converting to WAV (16k mono) for cloud transcription...");
        // The URI is captured so that picking another file while this job is queued or running
        // does not change what it processes.
        final Uri recording = selectedRecordingUri;

        bg.execute(() -> {
            try {
                // ------------------------------------------------------------
                // STEP 1: Decode audio URI to PCM16
                // ------------------------------------------------------------
                setBusy("Decoding audio...");
                // The first full decode of the recording to 16-bit PCM is done by
                // AudioToWavConverter. The rate and channel count it needs are read separately
                // below.
                byte[] pcmMono = AudioToWavConverter.decodeToPcm16(this, recording);

                // ------------------------------------------------------------
                // STEP 2: Detect source sample rate/channels from the first audio track
                // ------------------------------------------------------------
                int srcRate = 44100;
                int srcCh = 1;
                // 44100 Hz and one channel stay as defaults when no track has an audio/ MIME type
                // or a key is absent. Only the first audio track is inspected, because the loop
                // breaks after it.
                MediaExtractor ex = new MediaExtractor();
                try {
                    ex.setDataSource(this, recording, null);
                    for (int i = 0; i < ex.getTrackCount(); i++) {
                        MediaFormat f = ex.getTrackFormat(i);
                        String mime = f.getString(MediaFormat.KEY_MIME);
                        if (mime != null && mime.startsWith("audio/")) {
                            if (f.containsKey(MediaFormat.KEY_SAMPLE_RATE)) srcRate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                            if (f.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) srcCh = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                            break;
                        }
                    }
                } finally {
                    // Releasing in finally frees the extractor even when setDataSource or
                    // getTrackFormat throws.
                    ex.release();
                }

                // ------------------------------------------------------------
                // STEP 3: Resample/downmix to 16k mono (standard for STT)
                // ------------------------------------------------------------
                setBusy("Resampling to 16k mono...");
                // The source rate and channel count found above tell the converter how to fold the
                // PCM into 16 kHz mono.
                byte[] pcm16kMono = AudioToWavConverter.downmixResampleTo16kMono(pcmMono, srcRate, srcCh);

                // ------------------------------------------------------------
                // STEP 4: Write WAV (upload THIS, not the encoded source)
                // ------------------------------------------------------------
                setBusy("Writing WAV...");
                File wavFile = new File(getCacheDir(), "cloud_input16k.wav");
                // The cache file name is fixed, so every cloud run replaces the previous WAV.
                if (wavFile.exists()) wavFile.delete();

                WavWriter.writePcm16leWav(wavFile, pcm16kMono, /*sampleRate*/16000, /*channels*/1);

                // Basic sanity check shown in the status line
                final long wavBytes = wavFile.length();
                // The duration counts only the sample data and not the WAV header, at 2 bytes per
                // sample and 16000 samples per second. For example, 320000 bytes gives 10.0 s, and
                // wavBytes will be slightly larger than the PCM length.
                final double wavSeconds = (pcm16kMono.length / 2.0) / 16000.0; // 2 bytes per sample
                setBusy("WAV ready: " + wavBytes + " bytes, ~" + String.format(Locale.US, "%.1f", wavSeconds) + "s");

                // ------------------------------------------------------------
                // STEP 5: Upload WAV
                // ------------------------------------------------------------
                setBusy("Uploading WAV for cloud transcription...");

                // The whole WAV is read into memory in 8 KB chunks. At about 32000 bytes per
                // second of audio, a 10-minute recording needs about 19 MB.
                byte[] fileBytes;
                try (FileInputStream fin = new FileInputStream(wavFile);
                     ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = fin.read(buf)) > 0) bos.write(buf, 0, n);
                    fileBytes = bos.toByteArray();
                }

                RequestBody fileBody = RequestBody.create(fileBytes, MediaType.parse("audio/wav"));

                // The server receives a form-data part named "file" with the filename
                // cloud_input16k.wav and the type audio/wav.
                MultipartBody mp = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("file", "cloud_input16k.wav", fileBody)
                        .build();

                Request req = new Request.Builder()
                        .url(Prefs.getServerUrl(this) + "/api/transcribe")
                        .addHeader("X-WordSave-Secret", Prefs.getSharedSecret(this))
                        .post(mp)
                        .build();

                try (Response resp = http.newCall(req).execute()) {
                    // The body is read before the status check, so a failure message includes the
                    // server's own response text.
                    String body = resp.body() != null ? resp.body().string() : "";

                    if (!resp.isSuccessful()) {
                        setReady("Transcribe failed: HTTP " + resp.code() + " " + body);
                        return;
                    }

                    JSONObject json = new JSONObject(body);
                    // The reply is expected in the form {"text":"..."}. A missing key or
                    // whitespace-only text is reported as an empty response.
                    String text = json.optString("text", "").trim();
                    if (text.isEmpty()) {
                        setReady("Transcribe failed: empty response.");
                        return;
                    }

                    runOnUiThread(() -> etTranscript.setText(text));
                    setReady("Cloud transcription complete.");
                }

            } catch (Exception e) {
                // The exception's simple class name is included, because some exceptions carry a
                // null message.
                setReady("Cloud transcribe error: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        });
    }

    /* ===================== DICTATION (MIC -> M4A) ===================== */

    private void startDictation() {
        try {
            // The stamp has one-second resolution, so two dictations started within the same
            // second get the same file name.
            String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            dictationFile = new File(
                    getExternalFilesDir(Environment.DIRECTORY_MUSIC),
                    "WordSave_Dictation_" + stamp + ".m4a"
            );

            // MediaRecorder's state machine requires this order: audio source, then output format,
            // then encoder and its settings, then the output file, then prepare, then start.
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // Audio is recorded as AAC in an MPEG-4 container at 44.1 kHz and 128 kbps. The
            // transcription paths later resample it to 16 kHz mono.
            recorder.setAudioSamplingRate(44100);
            recorder.setAudioEncodingBitRate(128000);
            recorder.setOutputFile(dictationFile.getAbsolutePath());

            recorder.prepare();
            recorder.start();

            // The flag is set only after start() succeeds, so a failed start leaves the button in
            // Dictate mode.
            isRecording = true;

            runOnUiThread(() -> btnDictate.setText("Stop"));
            setBusy("Recording… tap Stop when finished.");
            // This locks the pickers, transcribe and format buttons, but keeps Dictate enabled so
            // the same button can stop the recording.
            setUiEnabledWhileRecording(false);

        } catch (IOException e) {
            // Both catch branches release any half-configured recorder before reporting the error.
            cleanupRecorder();
            setReady("Dictation start failed: " + e.getMessage());
        } catch (Exception e) {
            cleanupRecorder();
            setReady("Dictation start failed: " + e.getMessage());
        }
    }

    private void stopDictation() {
        try {
            if (recorder != null) {
                // stop() can throw, for example when almost no audio was captured. The error is
                // ignored here, and the file check below decides the outcome.
                recorder.stop();
            }
        } catch (Exception ignored) {

        } finally {
            cleanupRecorder();
        }

        isRecording = false;
        runOnUiThread(() -> btnDictate.setText("Dictate"));

        // A missing or zero-length file is reported as a failure and the previous selection is
        // kept. Otherwise the FileProvider content URI, with authority package name plus
        // ".fileprovider", replaces any picked recording.
        if (dictationFile == null || !dictationFile.exists() || dictationFile.length() <= 0) {
            setReady("Dictation failed (empty file). Try again and speak for at least 1–2 seconds.");
            setUiEnabledWhileRecording(true);
            return;
        }

        // Use the M4A as the selected "recording"
        selectedRecordingUri = FileProvider.getUriForFile(
                this,
                getPackageName() + ".fileprovider",
                dictationFile
        );

        // The status line now shows that a recording is picked, and setReady then appends its own
        // message.
        refreshStatus();
        setReady("Dictation saved. Ready to transcribe.");

        setUiEnabledWhileRecording(true);
    }

    /**
     * reset() is called before release(), errors are swallowed, and the field is always nulled, so
     * calling this twice does nothing the second time.
     */
    private void cleanupRecorder() {
        try {
            if (recorder != null) {
                recorder.reset();
                recorder.release();
            }
        } catch (Exception ignored) {}
        recorder = null;
    }

    /**
     * Only views present in the layout are touched, because each lookup is checked for null.
     */
    private void setUiEnabledWhileRecording(boolean enabled) {
        runOnUiThread(() -> {
            View pickRecording = findViewById(R.id.btnPickRecording);
            if (pickRecording != null) pickRecording.setEnabled(enabled);

            View pickModelFolder = findViewById(R.id.btnPickModelFolder);
            if (pickModelFolder != null) pickModelFolder.setEnabled(enabled);

            View transcribe = findViewById(R.id.btnTranscribe);
            if (transcribe != null) transcribe.setEnabled(enabled);

            // Cloud button follows the same lock
            View transcribeCloud = findViewById(R.id.btnTranscribeCloud);
            if (transcribeCloud != null) transcribeCloud.setEnabled(enabled);

            View autoFormat = findViewById(R.id.btnAutoFormat);
            if (autoFormat != null) autoFormat.setEnabled(enabled);

            // Dictate stays enabled in both states, because it is the only way to stop an active
            // recording.
            if (btnDictate != null) btnDictate.setEnabled(true);
        });
    }

    /* ===================== MODEL VALIDATION / COPY ===================== */

    private File prepareAndValidateModelDir() throws Exception {
        // The internal copy is deleted and rebuilt on every local transcription, so each run pays
        // the copy cost but always reflects the current contents of the picked folder.
        File internalModel = new File(getFilesDir(), "vosk-model");
        FileUtils.deleteRecursive(internalModel);
        // mkdirs returns false when the directory could not be created, and that stops the job
        // with a readable message.
        if (!internalModel.mkdirs()) {
            throw new Exception("Could not create internal model directory.");
        }

        FileUtils.copyDocumentTreeToDir(this, modelTreeUri, internalModel);

        // The folder copy may hold the model either at its top level or one folder down.
        File found = findModelRoot(internalModel);
        if (found == null) {
            throw new Exception("Model folder invalid. Make sure you selected the *model folder* (the one that contains 'am' and 'conf').");
        }
        return found;
    }

    /**
     * The root is accepted if it holds both am/final.mdl and conf/mfcc.conf. Otherwise only direct
     * subfolders are checked. For example, picking a folder that contains m/am/final.mdl and
     * m/conf/mfcc.conf returns m, while anything nested deeper returns null.
     */
    private File findModelRoot(File root) {
        File mdl = new File(root, "am/final.mdl");
        File mfcc = new File(root, "conf/mfcc.conf");
        if (mdl.exists() && mfcc.exists()) return root;

        File[] kids = root.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read.
        if (kids == null) return null;

        // When several subfolders qualify, the first one in listFiles order wins, and that order
        // is not guaranteed.
        for (File k : kids) {
            if (!k.isDirectory()) continue;
            File mdl2 = new File(k, "am/final.mdl");
            File mfcc2 = new File(k, "conf/mfcc.conf");
            if (mdl2.exists() && mfcc2.exists()) return k;
        }
        return null;
    }

    /* ===================== LIFECYCLE ===================== */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        tvStatus = findViewById(R.id.tvStatus);
        etTranscript = findViewById(R.id.etTranscript);

        Button btnPickRecording = findViewById(R.id.btnPickRecording);
        Button btnPickModel = findViewById(R.id.btnPickModelFolder);
        Button btnTranscribe = findViewById(R.id.btnTranscribe);

        // Save + Print
        Button btnSaveTxt = findViewById(R.id.btnSaveTxt);
        Button btnSavePdf = findViewById(R.id.btnSavePdf);
        Button btnPrint = findViewById(R.id.btnPrint);

        // Restore saved model folder
        modelTreeUri = Prefs.getModelTreeUri(this);

        // The launchers must exist before any click handler below can call launch on them.
        setupLaunchers();

        // The picker is restricted to audio MIME types.
        btnPickRecording.setOnClickListener(v -> pickAudioLauncher.launch(new String[]{"audio/*"}));

        // null means no initial folder is suggested to the tree picker.
        btnPickModel.setOnClickListener(v -> pickModelFolderLauncher.launch(null));

        // ===================== Dictation setup =====================

        btnDictate = findViewById(R.id.btnDictate);

        // When permission is granted, dictation starts straight away, so the user does not need to
        // tap again.
        micPermLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                granted -> {
                    if (granted) {
                        startDictation();
                    } else {
                        setReady("Microphone permission denied.");
                    }
                }
        );

        // The permission check runs only when starting, because stopping never needs the
        // microphone permission.
        btnDictate.setOnClickListener(v -> {
            if (!isRecording) {
                boolean hasMic = ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.RECORD_AUDIO
                ) == PackageManager.PERMISSION_GRANTED;

                if (!hasMic) {
                    micPermLauncher.launch(Manifest.permission.RECORD_AUDIO);
                    return;
                }
                startDictation();
            } else {
                stopDictation();
            }
        });

        // ===================== AUTO FORMAT =====================
        Button btnAutoFormat = findViewById(R.id.btnAutoFormat);
        btnAutoFormat.setOnClickListener(v -> autoFormatTranscript());

        // ===================== Transcribe, save, print =====================
        btnTranscribe.setOnClickListener(v -> doTranscribe());

        // These are only suggested names, and the user can change them in the system picker.
        btnSaveTxt.setOnClickListener(v -> saveTxtLauncher.launch("WordSave-Transcript.txt"));
        btnSavePdf.setOnClickListener(v -> savePdfLauncher.launch("WordSave-Transcript.pdf"));
        btnPrint.setOnClickListener(v -> printTranscriptAsPdf());

        // The status line starts out showing whether a model folder was restored from Prefs.
        refreshStatus();

        Button btnTranscribeCloud = findViewById(R.id.btnTranscribeCloud);
        btnTranscribeCloud.setOnClickListener(v -> cloudTranscribeSelectedRecording());

    }

    @Override
    protected void onDestroy() {
        // The work already queued still runs, and then the worker thread ends along with this
        // screen.
        super.onDestroy();
        // Work already queued still runs; then the worker thread ends with this screen.
        bg.shutdown();
    }

    /* ===================== LAUNCHERS ===================== */

    private void setupLaunchers() {
        // Every callback returns early on null, which the contracts deliver when the user cancels
        // the picker.
        pickAudioLauncher = registerForActivityResult(
                new ActivityResultContracts.OpenDocument(),
                uri -> {
                    if (uri == null) return;
                    selectedRecordingUri = uri;
                    // A persistable read grant keeps the URI readable across restarts. This
                    // recording URI is not written to Prefs, so the selection itself is lost when
                    // the activity is recreated.
                    getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    refreshStatus();
                }
        );

        pickModelFolderLauncher = registerForActivityResult(
                new ActivityResultContracts.OpenDocumentTree(),
                uri -> {
                    if (uri == null) return;
                    // The model folder URI is both kept in the field and saved through Prefs, so
                    // onCreate can restore it.
                    modelTreeUri = uri;
                    getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // Persist across restarts
                    Prefs.setModelTreeUri(this, uri);

                    refreshStatus();
                }
        );

        saveTxtLauncher = registerForActivityResult(
                new ActivityResultContracts.CreateDocument("text/plain"),
                uri -> {
                    if (uri == null) return;
                    // The editor is read here on the UI thread, and only the write happens on the
                    // worker.
                    saveTextToUri(uri, etTranscript.getText().toString());
                }
        );

        savePdfLauncher = registerForActivityResult(
                new ActivityResultContracts.CreateDocument("application/pdf"),
                uri -> {
                    if (uri == null) return;
                    savePdfToUri(uri, etTranscript.getText().toString());
                }
        );
    }

    /**
     * This writes tvStatus directly rather than through runOnUiThread, so it is only called from
     * UI-thread paths. It also replaces whatever setBusy or setReady last showed.
     */
    private void refreshStatus() {
        String rec = (selectedRecordingUri != null) ? "Yes" : "No";
        String model = (modelTreeUri != null) ? "Yes" : "No";
        tvStatus.setText(String.format("Status: Recording picked = %s | Model folder picked = %s", rec, model));
    }

    /**
     * Runs Vosk transcription off the UI thread.
     */
    private void doTranscribe() {
        // The recording is checked first. A missing model folder is reported only once a recording
        // is picked.
        if (selectedRecordingUri == null) {
            setReady("Pick a call recording first.");
            return;
        }
        if (modelTreeUri == null) {
            setReady("Pick the Vosk model folder first (one time).");
            return;
        }

        setBusy("Preparing model + converting audio...");
        // The URI is captured so that a later pick cannot change the job that is queued or
        // running.
        final Uri recording = selectedRecordingUri;

        bg.execute(() -> {
            try {
                setBusy("Copying + validating model...");
                // The model is copied and validated before decoding, so a wrong folder fails fast
                // without decoding the audio.
                File modelRoot = prepareAndValidateModelDir();

                setBusy("Decoding audio...");
                // The decode, rate detection and resampling below repeat the cloud path, but they
                // write to a different cache file.
                byte[] pcmMono = AudioToWavConverter.decodeToPcm16(this, recording);

                // source rate/channels
                int srcRate = 44100;
                int srcCh = 1;
                MediaExtractor ex = new MediaExtractor();
                try {
                    ex.setDataSource(this, recording, null);
                    for (int i = 0; i < ex.getTrackCount(); i++) {
                        MediaFormat f = ex.getTrackFormat(i);
                        String mime = f.getString(MediaFormat.KEY_MIME);
                        if (mime != null && mime.startsWith("audio/")) {
                            if (f.containsKey(MediaFormat.KEY_SAMPLE_RATE)) srcRate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                            if (f.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) srcCh = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                            break;
                        }
                    }
                } finally {
                    ex.release();
                }

                setBusy("Resampling to 16k mono...");
                byte[] pcm16kMono = AudioToWavConverter.downmixResampleTo16kMono(pcmMono, srcRate, srcCh);

                // The cache name is fixed, so each run replaces the previous 16 kHz WAV.
                File wav16k = new File(getCacheDir(), "input16k.wav");
                if (wav16k.exists()) wav16k.delete();
                WavWriter.writePcm16leWav(wav16k, pcm16kMono, 16000, 1);

                setBusy("Transcribing...");

                // The model is loaded fresh for each run and closed in finally, even if
                // transcription throws.
                Model voskModel = new Model(modelRoot.getAbsolutePath());
                String transcript;
                try {
                    transcript = VoskTranscriber.transcribeWav16k(voskModel, wav16k);
                } finally {
                    voskModel.close();
                }

                // The transcript text is posted to the UI thread, and the status update follows
                // it.
                runOnUiThread(() -> etTranscript.setText(transcript));
                setReady("Done.");
            } catch (Exception e) {
                setReady("Error: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        });
    }

    /**
     * The text is written as UTF-8 bytes with no byte-order mark, on the worker thread.
     */
    private void saveTextToUri(Uri uri, String text) {
        bg.execute(() -> {
            try {
                try (OutputStream os = getContentResolver().openOutputStream(uri)) {
                    // The content resolver may return a null stream, and that is turned into an
                    // error message.
                    if (os == null) throw new Exception("Could not open output stream.");
                    os.write(text.getBytes(StandardCharsets.UTF_8));
                    setReady("Saved TXT.");
                }
            } catch (Exception e) {
                setReady("Save TXT error: " + e.getMessage());
            }
        });
    }

    /**
     * PdfUtils builds the PDF straight into the stream the picker provided.
     */
    private void savePdfToUri(Uri uri, String text) {
        bg.execute(() -> {
            try {
                try (OutputStream os = getContentResolver().openOutputStream(uri)) {
                    if (os == null) throw new Exception("Could not open output stream.");
                    PdfUtils.writeSimpleTextPdf(os, text);
                    setReady("Saved PDF.");
                }
            } catch (Exception e) {
                setReady("Save PDF error: " + e.getMessage());
            }
        });
    }

    private void printTranscriptAsPdf() {
        // The editor text is captured here on the UI thread. Only the PDF is written on the worker.
        final String text = etTranscript.getText().toString();
        bg.execute(() -> {
            try {
                // The file name is fixed, so each print replaces the previous cached PDF.
                File pdfFile = new File(getCacheDir(), "WordSave-Transcript.pdf");
                try (FileOutputStream fos = new FileOutputStream(pdfFile)) {
                    PdfUtils.writeSimpleTextPdf(fos, text);
                }

                // The print job is started on the UI thread, using this activity as the adapter's
                // context and the file that was just written.
                runOnUiThread(() -> {
                    PrintManager pm = (PrintManager) getSystemService(PRINT_SERVICE);
                    // getSystemService can return null, and in that case the status reports it
                    // instead of printing.
                    if (pm == null) {
                        setReady("PrintManager not available.");
                        return;
                    }
                    pm.print(
                            "WordSave Transcript",
                            new PdfFilePrintAdapter(this, pdfFile),
                            new PrintAttributes.Builder().build()
                    );
                });

            } catch (Exception e) {
                setReady("Print error: " + e.getMessage());
            }
        });
    }

    /* ===================== WEBSITE ===================== */
    public void openBeeralator(View view) {
        // The public method with a single View parameter is the form that a layout's
        // android:onClick attribute requires. ACTION_VIEW lets the system pick an app to open the
        // address.
        Intent open = new Intent(Intent.ACTION_VIEW);
        open.setData(Uri.parse("https://homepage.example"));
        startActivity(open);
    }
}
