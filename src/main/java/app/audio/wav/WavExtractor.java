/*
 * Plays uncompressed WAV audio as a single raw PCM track. On the first read the header is parsed
 * into a WavSeekMap, which supplies the track format. The input is then moved to the audio data
 * and the seek map is published. Each later read appends up to 32768 bytes to the track and
 * commits only whole frames as key-frame samples, timed from their byte position. Bytes appended
 * but not yet committed are counted in pendingSampleBytes, which carries over between reads and is
 * cleared on seek.
 */
package app.audio.wav;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.util.MimeTypes;

import java.io.IOException;

public final class WavExtractor implements Extractor {

    /**
     * Factory for {@link WavExtractor} instances.
     */
    public static final ExtractorsFactory FACTORY = new ExtractorsFactory() {
        @Override // ExtractorsFactory
        public Extractor[] createExtractors() {
            return new Extractor[]{new WavExtractor()};
        }
    };

    /**
     * Caps both the advertised max input size and the bytes pending in one sample, since read asks
     * for at most MAX_INPUT_SIZE - pendingSampleBytes.
     */
    private static final int MAX_INPUT_SIZE = 32768;

    private ExtractorOutput extractorOutput;
    private TrackOutput trackOutput;

    private WavSeekMap seekMap;
    private int pendingSampleBytes;
    private int sampleBytesPerFrame;

    @Override // Extractor
    public void init(ExtractorOutput  output) {
        extractorOutput = output;
        // Only one track, id 0, is ever created, so track declaration ends at once.
        trackOutput = output.track(0, C.TRACK_TYPE_AUDIO);
        // A null seek map makes the next read parse the header again.
        seekMap = null;
        extractorOutput.endTracks();
    }

    @Override // Extractor
    public int read(ExtractorInput input, PositionHolder seekPosition)
            throws IOException {
        if (seekMap == null) {
            seekMap = WavHeaderReader.peek(input);
            if (seekMap == null) {
                throw ParserException.createForMalformedContainer("Unsupported or unrecognized wav header.", null);
            }
            Format format = new Format.Builder().setSampleMimeType(MimeTypes.AUDIO_RAW)
                    .setAverageBitrate(seekMap.getBitrate()).setPeakBitrate(seekMap.getBitrate())
                    .setMaxInputSize(MAX_INPUT_SIZE).setChannelCount(seekMap.getChannelCount())
                    .setSampleRate(seekMap.getSampleRate()).setPcmEncoding(seekMap.getPcmEncoding()).build();
            trackOutput.format(format);
            sampleBytesPerFrame = seekMap.getFrameSize();
        }

        // This runs again on each read while hasDataRange stays false.
        if (!seekMap.hasDataRange()) {
            WavHeaderReader.skipToData(input, seekMap);
            extractorOutput.seekMap(seekMap);
        }

        // With allowEndOfInput true, end of stream comes back as RESULT_END_OF_INPUT instead of an
        // exception.
        int bytesAppended = trackOutput.sampleData(input, MAX_INPUT_SIZE - pendingSampleBytes, true);
        if (bytesAppended != C.RESULT_END_OF_INPUT) {
            pendingSampleBytes += bytesAppended;
        }

        // Example: frame size 4 and 10 pending bytes give 2 frames; 8 bytes are committed and 2
        // stay pending for the next read.
        int frameCount = pendingSampleBytes / sampleBytesPerFrame;
        if (frameCount > 0) {
            // The sample starts where the pending bytes began, so its time is taken from the input
            // position minus the pending count before it is reduced.
            long timeUs = seekMap.positionToTimeUs(input.getPosition() - pendingSampleBytes);
            int size = frameCount * sampleBytesPerFrame;
            pendingSampleBytes -= size;
            // The offset is the leftover pending byte count, meaning the sample ends that many
            // bytes before the newest appended data.
            trackOutput.sampleMetadata(timeUs, C.BUFFER_FLAG_KEY_FRAME, size, pendingSampleBytes, null);
        }
        return bytesAppended == C.RESULT_END_OF_INPUT ? RESULT_END_OF_INPUT : RESULT_CONTINUE;
    }

    @Override // Extractor
    public void seek(long position, long timeUs) {
        // Partial-frame bytes from before the seek are dropped; the header and seek map are kept.
        pendingSampleBytes = 0;
    }

    @Override // Extractor
    public boolean sniff(ExtractorInput input) throws IOException {
        return WavHeaderReader.peek(input) != null;
    }

    @Override // Extractor
    public void release() { }

}
