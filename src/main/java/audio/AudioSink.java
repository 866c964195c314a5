package audio;

import android.media.AudioFormat;

import com.google.android.exoplayer2.PlaybackParameters;

import java.nio.ByteBuffer;

/**
 * Takes PCM buffers with their presentation times and plays them, reporting the playback
 * position.
 */
public interface AudioSink {

    /** Thrown when the sink cannot be configured or written to. */
    class WriteException extends Exception {
        public WriteException(String message) {
            super(message);
        }
    }

    void setListener(AudioSinkListener listener);

    boolean supportsEncoding(int encoding);

    long getPositionUs(boolean sourceEnded);

    void configure(int inputEncoding, int channelCount, int sampleRate, int inputSize, int[] outputChannels,
                   int specifiedBufferSize, int trimEndFrames) throws WriteException;

    void setMetadata(AudioFormat audioFormat);

    void onPrepared();

    void fadeIn();

    void requestResync();

    boolean writeBuffer(ByteBuffer buffer, long presentationTimeUs);

    void markEndOfStream();

    boolean isEnded();

    boolean hasBufferSpace();

    PlaybackParameters setPlaybackParameters(PlaybackParameters playbackParameters);

    PlaybackParameters getPlaybackParameters();

    void setAudioSessionId(int audioSessionId);

    void setVolume(float volume);

    void pause();

    void reset();

    void release();
}
