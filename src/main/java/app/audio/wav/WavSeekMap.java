/*
 * Holds the audio parameters from a WAV header and the byte range of its data chunk, and converts
 * between byte positions and microseconds at a constant bytesPerSecond. The data range is filled
 * in later through setDataRange. Until it is, hasDataRange reports false. Seek targets are snapped
 * to frame boundaries inside the data.
 */
package app.audio.wav;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.SeekPoint;
import com.google.android.exoplayer2.util.Util;

final class WavSeekMap implements SeekMap {

    private final int channels;
    private final int sampleRate;
    private final int bytesPerSecond;
    private final int frameSize;
    private final int bytesPerSample;
    private final int pcmEncoding;

    private long dataStartPosition;
    private long dataSize;

    public WavSeekMap(int channels, int sampleRate, int bytesPerSecond, int frameSize,
                      int bytesPerSample, int pcmEncoding) {
        this.channels = channels;
        this.sampleRate = sampleRate;
        this.bytesPerSecond = bytesPerSecond;
        this.frameSize = frameSize;
        this.bytesPerSample = bytesPerSample;
        this.pcmEncoding = pcmEncoding;
    }

    public int getBitrate() {
        // Bits per second, e.g. 44100 Hz * 2 bytes * 8 * 2 channels = 1,411,200.
        return sampleRate * bytesPerSample * C.BITS_PER_BYTE * channels;
    }

    @Override // SeekMap
    public boolean isSeekable() {
        return true;
    }

    public long positionToTimeUs(long position) {
        // Positions before the data start clamp to time 0; e.g. at 176400 bytes per second,
        // dataStart + 176400 maps to 1,000,000 us.
        return Math.max(0, position - dataStartPosition) * C.MICROS_PER_SECOND / bytesPerSecond;
    }

    public int getFrameSize() {
        return frameSize;
    }

    public int getPcmEncoding() {
        return pcmEncoding;
    }

    @Override // SeekMap
    public SeekPoints getSeekPoints(long timeUs) {
        // Rounds down to a whole frame; e.g. 500,000 us at 176400 bytes per second and frame size
        // 4 gives byte offset 88200.
        long position = (timeUs * bytesPerSecond / C.MICROS_PER_SECOND) / frameSize * frameSize;
        // Offset of the last whole frame in the data, the upper bound for any seek.
        long lastFramePosition = (dataSize / frameSize - 1) * frameSize;
        position = Util.constrainValue(position, 0, lastFramePosition);
        long seekPosition = dataStartPosition + position;
        long seekTimeUs = positionToTimeUs(seekPosition);
        SeekPoint seekPoint = new SeekPoint(seekTimeUs, seekPosition);

        // When rounding down lands before the requested time and a later frame exists, a second
        // point one frame on brackets the target.
        if (seekTimeUs >= timeUs || position == lastFramePosition) {
            return new SeekPoints(seekPoint);
        } else {
            long secondSeekPosition = seekPosition + frameSize;
            long secondSeekTimeUs = positionToTimeUs(secondSeekPosition);
            SeekPoint secondSeekPoint = new SeekPoint(secondSeekTimeUs, secondSeekPosition);
            return new SeekPoints(seekPoint, secondSeekPoint);
        }
    }

    @Override // SeekMap
    public long getDurationUs() {
        // Counts only whole frames, divided by the sample rate.
        return (dataSize / frameSize) * C.MICROS_PER_SECOND / sampleRate;
    }

    public int getChannelCount() {
        return channels;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public boolean hasDataRange() {
        // A zero start or zero size both count as not yet known.
        return dataStartPosition != 0 && dataSize != 0;
    }

    public void setDataRange(long dataStartPosition, long dataSize) {
        this.dataStartPosition = dataStartPosition;
        this.dataSize = dataSize;
    }

}
