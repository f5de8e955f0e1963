package com.selterex.wordsave;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class AudioToWavConverter {

    private static final int TARGET_RATE = 16000;
    private static final long TIMEOUT_US = 10000;

    /**
     * Decodes the first audio track of the uri into 16-bit little-endian PCM, channels interleaved
     * as the decoder gives them.
     */
    public static byte[] decodeToPcm16(Context context, Uri uri) throws IOException {
        MediaExtractor ex = new MediaExtractor();
        MediaCodec codec = null;
        try {
            ex.setDataSource(context, uri, null);
            MediaFormat format = null;
            for (int i = 0; i < ex.getTrackCount() && format == null; i++) {
                MediaFormat f = ex.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    ex.selectTrack(i);
                    format = f;
                }
            }
            if (format == null) throw new IOException("No audio track found.");

            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();

            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            boolean outputDone = false;
            while (!outputDone) {
                if (!inputDone) {
                    int in = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (in >= 0) {
                        ByteBuffer buf = codec.getInputBuffer(in);
                        int n = ex.readSampleData(buf, 0);
                        if (n < 0) {
                            codec.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            codec.queueInputBuffer(in, 0, n, ex.getSampleTime(), 0);
                            ex.advance();
                        }
                    }
                }
                int out = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (out >= 0) {
                    ByteBuffer buf = codec.getOutputBuffer(out);
                    byte[] chunk = new byte[info.size];
                    buf.position(info.offset);
                    buf.get(chunk);
                    pcm.write(chunk, 0, chunk.length);
                    codec.releaseOutputBuffer(out, false);
                    outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                }
            }
            return pcm.toByteArray();
        } finally {
            if (codec != null) {
                codec.stop();
                codec.release();
            }
            ex.release();
        }
    }

    /**
     * Averages the channels of each frame and resamples (linear interpolation) to 16000 Hz,
     * giving 16-bit little-endian mono PCM.
     */
    public static byte[] downmixResampleTo16kMono(byte[] pcm, int srcRate, int srcCh) {
        int frames = pcm.length / (2 * srcCh);
        short[] mono = new short[frames];
        for (int f = 0; f < frames; f++) {
            int sum = 0;
            for (int c = 0; c < srcCh; c++) {
                int i = (f * srcCh + c) * 2;
                sum += (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            }
            mono[f] = (short) (sum / srcCh);
        }

        int outFrames = (int) ((long) frames * TARGET_RATE / srcRate);
        byte[] out = new byte[outFrames * 2];
        for (int o = 0; o < outFrames; o++) {
            double pos = (double) o * srcRate / TARGET_RATE;
            int i0 = (int) pos;
            int i1 = Math.min(i0 + 1, frames - 1);
            double frac = pos - i0;
            int s = (int) Math.round(mono[i0] * (1 - frac) + mono[i1] * frac);
            out[2 * o] = (byte) s;
            out[2 * o + 1] = (byte) (s >> 8);
        }
        return out;
    }
}
