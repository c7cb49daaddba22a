/*
 * Turns a raw recording into an MP3 file by streaming it through a LAME encoder buffer by buffer.
 */
package com.telvevel.shortwave;

import android.util.Log;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;

/**
 * Encodes a recording (16-bit big-endian mono PCM at 8000 Hz, as writeAudioToFile writes it) into
 * an MP3 file.
 */
public class Mp3tools {

    public void convert(File raw, File mp3) {
        // The source format, 8000 Hz, 16 bits, 1 channel, signed and big-endian, must match how
        // the raw file was written, or the output will be noise.
        LameEncoder encoder = new LameEncoder(new AudioFormat(8000f, 16, 1, true, true), 32,
                LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
        try (InputStream in = new FileInputStream(raw); OutputStream out = new FileOutputStream(mp3)) {
            byte[] pcm = new byte[encoder.getPCMBufferSize()];
            byte[] encoded = new byte[encoder.getMP3BufferSize()];
            int read;
            // readNBytes fills the whole buffer except at end of stream, so only the last chunk
            // can be short.
            while ((read = in.readNBytes(pcm, 0, pcm.length)) > 0) {
                // An odd trailing byte is dropped so only whole 16-bit samples are encoded: 1001
                // bytes read gives 1000 encoded.
                out.write(encoded, 0, encoder.encodeBuffer(pcm, 0, read - read % 2, encoded));
            }
            // encodeFinish flushes the frames the encoder still holds; without it the end of the
            // recording is lost.
            out.write(encoded, 0, encoder.encodeFinish(encoded));
        } catch (IOException e) {
            // On failure the MP3 file may be left partly written.
            Log.e("SW4", "Unable to encode " + raw, e);
        } finally {
            encoder.close();
        }
    }
}
