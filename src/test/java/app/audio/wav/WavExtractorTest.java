/*
 * Checks WavExtractor against WAV files built in memory. One test gives it a RIFF file whose form
 * type is not WAVE, which sniffing refuses and reading rejects. The other streams a 16-bit stereo
 * file through a source that yields at most six bytes a read, then checks the format, the
 * committed bytes, the sample times and the seek points. Output records what the extractor emits,
 * wav builds the file and input wraps it.
 */
package app.audio.wav;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.extractor.DefaultExtractorInput;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.upstream.DataReader;
import com.google.android.exoplayer2.util.ParsableByteArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WavExtractorTest {
    /** Collects what the extractor hands to ExoPlayer: format, sample bytes and times, seek map. */
    private static final class Output implements ExtractorOutput, TrackOutput {
        Format format;
        SeekMap seekMap;
        /**
         * Receives every byte handed over through sampleData, including bytes not yet committed by
         * sampleMetadata.
         */
        final ByteArrayOutputStream appended = new ByteArrayOutputStream();
        /**
         * Receives only the bytes each sampleMetadata call commits, in order, so comparing it with
         * the PCM shows whether a partial frame was emitted.
         */
        final ByteArrayOutputStream committed = new ByteArrayOutputStream();
        final List<Long> times = new ArrayList<>();
        final List<Integer> sizes = new ArrayList<>();

        /**
         * Every track id returns this one object, so all samples of a single-track file land in
         * these fields.
         */
        @Override public TrackOutput track(int id, int type) { return this; }
        @Override public void endTracks() { }
        @Override public void seekMap(SeekMap seekMap) { this.seekMap = seekMap; }
        @Override public void format(Format format) { this.format = format; }

        @Override
        public int sampleData(DataReader input, int length, boolean allowEndOfInput, int part) throws IOException {
            byte[] buffer = new byte[length];
            // The read may return fewer than length bytes; only the bytes actually read are kept,
            // and the count is returned so the extractor can ask again for the rest.
            int read = input.read(buffer, 0, length);
            if (read != C.RESULT_END_OF_INPUT) appended.write(buffer, 0, read);
            return read;
        }

        /**
         * Left empty, so bytes passed this way are never recorded and the committed-data check
         * depends on the DataReader variant above.
         */
        @Override
        public void sampleData(ParsableByteArray data, int length, int part) { }

        @Override
        public void sampleMetadata(long timeUs, int flags, int size, int offset, CryptoData cryptoData) {
            // offset counts the bytes appended after the sample's end, so the sample starts at
            // length - offset - size; with 12 bytes appended, offset 0 and size 8, it copies bytes
            // 4 to 11.
            byte[] all = appended.toByteArray();
            committed.write(all, all.length - offset - size, size);
            times.add(timeUs);
            sizes.add(size);
        }
    }

    /** 16-bit stereo at 8000 Hz (32000 bytes a second), a LIST chunk before the data. */
    private static byte[] wav(byte[] pcm) {
        // Header size is RIFF 12 + fmt chunk 24 + LIST chunk 12 + data header 8 = 56, which is why
        // the seek assertions put the data at byte 56.
        ByteBuffer b = ByteBuffer.allocate(56 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size covers everything after its own 8-byte header: 56 - 8 + the PCM length.
        b.put("RIFF".getBytes()).putInt(48 + pcm.length).put("WAVE".getBytes());
        // Format tag 1 (PCM), 2 channels, 8000 Hz, 32000 bytes a second, block alignment 4 bytes,
        // 16 bits a sample.
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 2)
                .putInt(8000).putInt(32000).putShort((short) 4).putShort((short) 16);
        // A chunk the extractor has to step over to reach the data; its size of 4 covers only the
        // INFO form type.
        b.put("LIST".getBytes()).putInt(4).put("INFO".getBytes());
        b.put("data".getBytes()).putInt(pcm.length).put(pcm);
        return b.array();
    }

    /** The source hands over at most 6 bytes a read, so frames arrive split. */
    private static ExtractorInput input(byte[] file) {
        // A one-element array, so the lambda can advance the read position it captures.
        int[] offset = {0};
        DataReader source = (buffer, off, length) -> {
            // Once every byte has been handed over, the source reports end of input instead of
            // returning 0.
            if (offset[0] == file.length) return C.RESULT_END_OF_INPUT;
            int n = Math.min(Math.min(6, length), file.length - offset[0]);
            System.arraycopy(file, offset[0], buffer, off, n);
            offset[0] += n;
            return n;
        };
        return new DefaultExtractorInput(source, 0, file.length);
    }

    @Test
    public void otherRiffFilesAreRefused() throws IOException {
        byte[] avi = wav(new byte[8]);
        // Overwriting bytes 8 to 11 replaces the WAVE form type with AVI while the RIFF header
        // stays valid.
        System.arraycopy("AVI ".getBytes(), 0, avi, 8, 4);
        WavExtractor extractor = new WavExtractor();
        assertFalse(extractor.sniff(input(avi)));
        extractor.init(new Output());
        // Reading the same file without sniffing first has to fail with ParserException rather
        // than emit samples.
        assertThrows(ParserException.class, () -> extractor.read(input(avi), new PositionHolder()));
    }

    @Test
    public void pcmComesOutAsWholeFramesWithTimesAndSeeksAlignToFrames() throws IOException {
        byte[] pcm = new byte[42]; // ten frames and half a frame
        for (int i = 0; i < pcm.length; i++) pcm[i] = (byte) i;
        ExtractorInput input = input(wav(pcm));
        Extractor extractor = WavExtractor.FACTORY.createExtractors()[0];
        assertTrue(extractor.sniff(input));
        // Sniffing moves only the peek position; resetting it lets read start again from the first
        // byte.
        input.resetPeekPosition();

        Output output = new Output();
        extractor.init(output);
        PositionHolder holder = new PositionHolder();
        // Each read call may make only part of the progress the six-byte reads allow, so it is
        // called until end of input.
        while (extractor.read(input, holder) != Extractor.RESULT_END_OF_INPUT) { }

        assertEquals(2, output.format.channelCount);
        assertEquals(8000, output.format.sampleRate);
        assertEquals(C.ENCODING_PCM_16BIT, output.format.pcmEncoding);
        assertArrayEquals(Arrays.copyOf(pcm, 40), output.committed.toByteArray());
        long bytesBefore = 0;
        for (int i = 0; i < output.sizes.size(); i++) {
            assertEquals(0, output.sizes.get(i) % 4);
            // A sample's time is the bytes before it divided by 32000 bytes a second: a sample
            // that follows 8 bytes is at 250 us.
            assertEquals(bytesBefore * 1_000_000 / 32000, (long) output.times.get(i));
            bytesBefore += output.sizes.get(i);
        }

        SeekMap seekMap = output.seekMap;
        // The 40 whole-frame bytes last 40 / 32000 s, which is 1250 us.
        assertEquals(1250, seekMap.getDurationUs());
        // 200 us is 6.4 bytes into the data: the frame at 4 bytes, then the one at 8.
        SeekMap.SeekPoints points = seekMap.getSeekPoints(200);
        // 56 is the data start and 4 is the last frame boundary below 6.4 bytes; that frame's
        // time, 4 / 32000 s, is 125 us.
        assertEquals(56 + 4, points.first.position);
        assertEquals(125, points.first.timeUs);
        assertEquals(56 + 8, points.second.position);
        // Past the end: the start of the last whole frame.
        assertEquals(56 + 36, seekMap.getSeekPoints(10_000).first.position);
    }
}
