/*
 * Writes raw 16-bit PCM to a file by putting a 44-byte RIFF/WAVE header in front of it, with every
 * multi-byte field little-endian.
 */
package com.selterex.wordsave;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class WavWriter {
    public static void writePcm16leWav(File out, byte[] pcm, int sampleRate, int channels) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(out)) {
            // Bytes per second, for example 16000 Hz × 1 channel × 2 bytes = 32000.
            int byteRate = sampleRate * channels * 2;
            int dataLen = pcm.length;
            // 36 counts the header bytes after the RIFF size field ("WAVE" 4, fmt header 8, fmt
            // body 16, data header 8). For example, 32000 bytes of PCM gives 32036.
            int chunkSize = 36 + dataLen;

            fos.write(new byte[]{'R','I','F','F'});
            fos.write(intLE(chunkSize));
            fos.write(new byte[]{'W','A','V','E'});
            fos.write(new byte[]{'f','m','t',' '});
            fos.write(intLE(16));             // PCM fmt chunk size
            fos.write(shortLE((short)1));     // audio format PCM
            fos.write(shortLE((short)channels));
            fos.write(intLE(sampleRate));
            fos.write(intLE(byteRate));
            // Block align is bytes per frame: 2 for mono, 4 for stereo.
            fos.write(shortLE((short)(channels * 2)));
            fos.write(shortLE((short)16));    // bits per sample
            fos.write(new byte[]{'d','a','t','a'});
            fos.write(intLE(dataLen));
            fos.write(pcm);
        }
    }

    /**
     * Least significant byte first, so 16 becomes 0x10 0x00 0x00 0x00.
     */
    private static byte[] intLE(int v) {
        return new byte[]{(byte)(v & 0xff),(byte)((v>>8)&0xff),(byte)((v>>16)&0xff),(byte)((v>>24)&0xff)};
    }
    private static byte[] shortLE(short v) {
        return new byte[]{(byte)(v & 0xff),(byte)((v>>8)&0xff)};
    }
}
