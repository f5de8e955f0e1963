package com.selterex.wordsave;

import static org.junit.Assert.assertArrayEquals;

import android.content.Context;
import android.media.MediaFormat;
import android.net.Uri;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioToWavConverterTest {

    static byte[] pcm(int... samples) {
        ByteBuffer b = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int s : samples) b.putShort((short) s);
        return b.array();
    }

    /** Gives uri a raw PCM track, as the picked recording's file would have. */
    static void giveTrack(Context context, Uri uri, byte[] pcm, int rate, int channels) {
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", rate, channels);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(context, uri, null), format, pcm);
    }

    @Test
    public void stereoIsAveragedAndUpsampledByInterpolation() {
        byte[] stereo8k = pcm(0, 0, 50, 150, -200, -200, 300, 300);
        assertArrayEquals(pcm(0, 50, 100, -50, -200, 50, 300, 300),
                AudioToWavConverter.downmixResampleTo16kMono(stereo8k, 8000, 2));
    }

    @Test
    public void monoIsDownsampledToEveryThirdSampleFrom48k() {
        byte[] mono48k = pcm(10, 11, 12, -1000, -999, -998, 32767, 0, 0, 5);
        assertArrayEquals(pcm(10, -1000, 32767),
                AudioToWavConverter.downmixResampleTo16kMono(mono48k, 48000, 1));
    }

    @Test
    public void decodeReturnsTheWholeTrackAcrossSeveralCodecBuffers() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Uri uri = Uri.parse("content://stubs.documents/document/long.wav");
        byte[] track = new byte[10_000];
        for (int i = 0; i < track.length; i++) track[i] = (byte) (i * 7);
        giveTrack(context, uri, track, 8000, 2);

        assertArrayEquals(track, AudioToWavConverter.decodeToPcm16(context, uri));
    }
}
