package app.audio.wav;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.audio.WavUtil;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.util.ParsableByteArray;

import java.io.IOException;

/**
 * Reads the RIFF/WAVE header: peek finds the format chunk without consuming input, skipToData
 * consumes everything up to the first byte of the data chunk.
 */
final class WavHeaderReader {

    private WavHeaderReader() { }

    /**
     * Returns a seek map without a data range, or null if the input is not a PCM WAV stream.
     */
    public static WavSeekMap peek(ExtractorInput input) throws IOException {
        ParsableByteArray scratch = new ParsableByteArray(16);
        ChunkHeader header = ChunkHeader.peek(input, scratch);
        if (header.id != WavUtil.RIFF_FOURCC) {
            return null;
        }
        input.peekFully(scratch.getData(), 0, 4);
        scratch.setPosition(0);
        if (scratch.readInt() != WavUtil.WAVE_FOURCC) {
            return null;
        }
        header = ChunkHeader.peek(input, scratch);
        while (header.id != WavUtil.FMT_FOURCC) {
            input.advancePeekPosition((int) header.size);
            header = ChunkHeader.peek(input, scratch);
        }
        input.peekFully(scratch.getData(), 0, 16);
        scratch.setPosition(0);
        int type = scratch.readLittleEndianUnsignedShort();
        int channels = scratch.readLittleEndianUnsignedShort();
        int sampleRate = scratch.readLittleEndianUnsignedIntToInt();
        int bytesPerSecond = scratch.readLittleEndianUnsignedIntToInt();
        int frameSize = scratch.readLittleEndianUnsignedShort();
        int bitsPerSample = scratch.readLittleEndianUnsignedShort();
        int pcmEncoding = WavUtil.getPcmEncodingForType(type, bitsPerSample);
        if (pcmEncoding == C.ENCODING_INVALID) {
            return null;
        }
        return new WavSeekMap(channels, sampleRate, bytesPerSecond, frameSize, bitsPerSample / 8,
                pcmEncoding);
    }

    /**
     * Skips from the start of the input to the data chunk's payload and sets its range on the
     * seek map.
     */
    public static void skipToData(ExtractorInput input, WavSeekMap seekMap) throws IOException {
        input.resetPeekPosition();
        ParsableByteArray scratch = new ParsableByteArray(8);
        // The RIFF header and its WAVE form type.
        input.skipFully(12);
        ChunkHeader header = ChunkHeader.peek(input, scratch);
        while (header.id != WavUtil.DATA_FOURCC) {
            input.skipFully((int) (8 + header.size));
            header = ChunkHeader.peek(input, scratch);
        }
        input.skipFully(8);
        seekMap.setDataRange(input.getPosition(), header.size);
    }

    /** A chunk's id and payload size, peeked at the current peek position. */
    private static final class ChunkHeader {
        final int id;
        final long size;

        private ChunkHeader(int id, long size) {
            this.id = id;
            this.size = size;
        }

        static ChunkHeader peek(ExtractorInput input, ParsableByteArray scratch)
                throws IOException {
            input.peekFully(scratch.getData(), 0, 8);
            scratch.setPosition(0);
            return new ChunkHeader(scratch.readInt(), scratch.readLittleEndianUnsignedInt());
        }
    }
}
