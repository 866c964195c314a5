package audio;

import android.media.AudioFormat;
import android.util.Log;

import com.un4seen.bass.BASS;

import com.google.android.exoplayer2.PlaybackParameters;

import java.nio.ByteBuffer;

/**
 * Plays PCM by pushing buffers into a BASS push stream. The playback position is the bytes BASS
 * has played, converted to time, plus a base time taken from the written buffers' timestamps.
 */
public class BassAudioSink implements AudioSink {
    private static final String TAG = "BassAudioSink";

    // 8-bit, 16-bit and float PCM
    private static boolean isPcmEncoding(int encoding) {
        return  encoding == AudioFormat.ENCODING_PCM_8BIT
            || encoding == AudioFormat.ENCODING_PCM_16BIT
            || encoding == AudioFormat.ENCODING_PCM_FLOAT;
    }


    /**
     * Uses the current stream's format. For example, at 44100 Hz stereo 16-bit, 176400 bytes gives
     * 1_000_000 us.
     */
    private long bytesToUs(long bytes) {
        return (long)(BASS.BASS_ChannelBytes2Seconds(stream, bytes) * 1_000_000);
    }

    private long bytesWritten = 0;
    // Bytes the stream had played when it was last reset; the position counts from there.
    private long playedAtReset = 0;
    private int stream = 0;

    private AudioSinkListener listener = null;

    @Override public boolean isEnded() {
        return BASS.BASS_ChannelIsActive(stream) == BASS.BASS_ACTIVE_STOPPED;
    }
    private PlaybackParameters playbackParameters = PlaybackParameters.DEFAULT;
    private boolean fadingIn = false;
    @Override public void pause() {
        fadingIn = false;
        BASS.BASS_ChannelPause(stream);
    }
    @Override public PlaybackParameters setPlaybackParameters(PlaybackParameters playbackParameters) { return this.playbackParameters; }
    @Override public PlaybackParameters getPlaybackParameters() { return this.playbackParameters; }
    /**
     * Sync state and the byte count are reset along with the stream, so the next buffer sets a
     * fresh base time. Other than 8-bit and float PCM, flags stay 0, which BASS treats as 16-bit.
     */
    @Override public void configure(int inputEncoding, int channelCount, int sampleRate, int inputSize, int[] outputChannels, int specifiedBufferSize, int trimEndFrames) throws WriteException {
        syncState = SYNC_NONE;
        bytesWritten = 0;
        playedAtReset = 0;
        if (stream != 0) {
            BASS.BASS_StreamFree(stream);
            stream = 0;
        }
        int flags = 0;
        switch (inputEncoding)
        {
            case AudioFormat.ENCODING_PCM_8BIT:
                flags = BASS.BASS_SAMPLE_8BITS;
                break;
            case AudioFormat.ENCODING_PCM_FLOAT:
                flags = BASS.BASS_SAMPLE_FLOAT;
                break;
        }

        Log.e(TAG, "configure: sample rate = " + sampleRate + " chans = " + channelCount + " flags = " + flags);
        // A proc of -1 makes this a push stream that is fed through BASS_StreamPutData.
        stream = BASS.BASS_StreamCreate(sampleRate, channelCount, flags, -1, null);
        if (stream == 0) {
            throw new WriteException("Failed to create BASS stream. Error = " + BASS.BASS_ErrorGetCode());
        }
        // The listener is told about every new handle because each configure replaces the stream.
        if (listener != null) {
            listener.onStreamCreated(stream);
        }
    }
    @Override public void setListener(AudioSinkListener listener) { this.listener = listener; }
    @Override public void markEndOfStream() {
        ByteBuffer buffer = ByteBuffer.allocate(0);
        BASS.BASS_StreamPutData(stream, buffer, BASS.BASS_STREAMPROC_END);
    }
    /**
     * A zero-length put adds nothing and returns the amount already queued, or -1 without a
     * stream; a push stream takes any amount, so this is true whenever the stream exists.
     */
    @Override public boolean hasBufferSpace() {
        ByteBuffer buffer = ByteBuffer.allocate(0);
        return BASS.BASS_StreamPutData(stream, buffer, 0) >= 0;
    }
    @Override public long getPositionUs(boolean sourceEnded) {
        // Long.MIN_VALUE means there is no position until something has been written.
        if (bytesWritten == 0) return Long.MIN_VALUE;
        long pos = BASS.BASS_ChannelGetPosition(stream, BASS.BASS_POS_BYTE) - playedAtReset;
        return baseTimeUs + bytesToUs(pos);
    }

    @Override
    public void onPrepared() {
    }

    private static final int SYNC_NONE = 0;
    private static final int SYNC_GOT_PTS = 1;
    private static final int SYNC_DISCONTINUITY = 2;
    int syncState = SYNC_NONE;
    private long baseTimeUs;


    /**
     * This only takes effect once a base time exists. Before that, the next buffer sets the base
     * time anyway.
     */
    @Override public void requestResync() {
        if (syncState == SYNC_GOT_PTS) {
            syncState = SYNC_DISCONTINUITY;
        }
    }

    @Override
    public void setVolume(float volume) {

    }

    /**
     * Returns false, and writes nothing, when no stream is configured.
     */
    @Override public boolean writeBuffer(ByteBuffer buffer, long presentationTimeUs) {
        if (stream == 0) return false;

        BASS.BASS_StreamPutData(stream, buffer, buffer.remaining());
        bytesWritten += buffer.remaining();

        // Playback is restarted with a new fade only if a fade was requested and the stream is not
        // currently playing.
        if (fadingIn && BASS.BASS_ChannelIsActive(stream) != BASS.BASS_ACTIVE_PLAYING) {
            fadeIn();
        }

        // Presentation time synchronization: the first buffer sets the base time; afterwards a large
        // mismatch between the expected and the received timestamp is folded into the base time.
        if (syncState == SYNC_NONE) {
            baseTimeUs = Math.max(0, presentationTimeUs);
            syncState = SYNC_GOT_PTS;
        } else {
            // Calculate the expected start of this buffer from the bytes written before it.
            long expectedTimeUs = baseTimeUs + bytesToUs(bytesWritten - buffer.remaining());

            // 200_000 us is 0.2 s of tolerated drift.
            if (syncState == SYNC_GOT_PTS && Math.abs(expectedTimeUs - presentationTimeUs) > 200_000) {
                // A big discontinuity.
                Log.e(TAG, "Discontinuity detected [expected " + expectedTimeUs + ", got " + presentationTimeUs + "]");

                // Mark discontinuity, so we can apply a compensating offset later.
                syncState = SYNC_DISCONTINUITY;
            }
            if (syncState == SYNC_DISCONTINUITY) {
                // Compute the correction.
                baseTimeUs += presentationTimeUs - expectedTimeUs;
                syncState = SYNC_GOT_PTS;
                if (listener != null) {
                    listener.onPositionDiscontinuity();
                }
            }
        }
        return true;
    }

    /**
     * Ramps the volume from 0 to 1 over 500 ms. Passing false to play resumes from the current
     * position.
     */
    @Override
    public void fadeIn() {
        fadingIn = true;
        // start at volume == 0 and fade in
        BASS.BASS_ChannelSetAttribute(stream, BASS.BASS_ATTRIB_VOL, 0f);
        BASS.BASS_ChannelSlideAttribute(stream, BASS.BASS_ATTRIB_VOL, 1f, 500);
        BASS.BASS_ChannelPlay(stream, false);

    }

    @Override public void setAudioSessionId(int audioSessionId) { }
    @Override public void release() {
        BASS.BASS_StreamFree(stream);
        stream = 0;
        fadingIn = false;
    }
    /**
     * Keeps the stream but stops it. The next written buffer sets a new base time, and the
     * position counts only what is played from then on.
     */
    @Override
    public void reset() {
        syncState = SYNC_NONE;
        bytesWritten = 0;
        playedAtReset = BASS.BASS_ChannelGetPosition(stream, BASS.BASS_POS_BYTE);
        BASS.BASS_ChannelStop(stream);
    }

    @Override
    public void setMetadata(AudioFormat audioFormat) {
    }

    @Override
    public boolean supportsEncoding(int encoding) {
        return isPcmEncoding(encoding);
    }
}
