/*
 * Transcribes a WAV file offline with Vosk. It skips the header, feeds the raw PCM in 4 KiB chunks
 * to a recognizer, and puts each finished utterance's text on its own line, followed by the text
 * of the final flush.
 */
package com.selterex.wordsave;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;

public class VoskTranscriber {

    /**
     * Expects PCM16 mono WAV at 16kHz.
     * We'll read PCM data chunks and feed them into Vosk.
     */
    public static String transcribeWav16k(Model model, File wavFile) throws Exception {
        try (FileInputStream fis = new FileInputStream(wavFile)) {
            // WAV header is 44 bytes typically
            long skipped = fis.skip(44);
            // Only a file shorter than the 44-byte header is rejected here.
            if (skipped < 44) throw new Exception("Bad WAV file (header too short).");

            // The rate is fixed at 16000, so the audio must already be 16 kHz.
            Recognizer rec = new Recognizer(model, 16000);

            StringBuilder out = new StringBuilder();
            byte[] buf = new byte[4096];
            int n;

            while ((n = fis.read(buf)) > 0) {
                // A true result marks the end of an utterance, and getResult() then returns its
                // JSON.
                if (rec.acceptWaveForm(buf, n)) {
                    String text = extractText(rec.getResult());
                    if (!text.isEmpty()) out.append(text).append("\n");
                }
            }

            // final chunk
            String last = extractText(rec.getFinalResult());
            if (!last.isEmpty()) out.append(last);

            rec.close();
            // The trim drops the trailing newline left when the final result is empty.
            return out.toString().trim();
        }
    }

    private static String extractText(String json) {
        try {
            JSONObject o = new JSONObject(json);
            return o.optString("text", "").trim();
        } catch (Exception e) {
            // Malformed JSON yields empty text, so that chunk adds nothing to the output.
            return "";
        }
    }
}
