// Stand-in for the BASSFLAC add-on of BASS (com.un4seen.bass): opens a FLAC file by reading its
// STREAMINFO block (sample rate, channels, total samples) and plays it as a BASS channel of that
// format and length; anything that is not a FLAC file is refused.
package com.un4seen.bass;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class BASSFLAC {
    public static int BASS_FLAC_StreamCreateFile(String file, long offset, long length, int flags) {
        byte[] head = new byte[4 + 4 + 18];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.skipBytes((int) offset);
            in.readFully(head);
        } catch (IOException e) {
            return BASS.setError(BASS.BASS_ERROR_FILEOPEN);
        }
        // "fLaC", then the first metadata block, which is STREAMINFO (type 0).
        if (head[0] != 'f' || head[1] != 'L' || head[2] != 'a' || head[3] != 'C' || (head[4] & 0x7f) != 0) {
            return BASS.setError(BASS.BASS_ERROR_FILEFORM);
        }
        long bits = 0;   // the 64 bits after min/max block and frame sizes
        for (int i = 18; i < 26; i++) bits = (bits << 8) | (head[i] & 0xff);
        int sampleRate = (int) (bits >>> 44);
        int channels = (int) ((bits >>> 41) & 7) + 1;
        long samples = bits & 0xFFFFFFFFFL;
        if (sampleRate == 0) return BASS.setError(BASS.BASS_ERROR_FILEFORM);
        BASS.Channel c = new BASS.Channel();
        c.freq = sampleRate;
        c.chans = channels;
        c.flags = flags;
        c.bytesPerSample = (flags & BASS.BASS_SAMPLE_FLOAT) != 0 ? 4 : 2;
        c.length = samples * c.frame();
        return BASS.addChannel(c);
    }
}
