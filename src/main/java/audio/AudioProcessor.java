package audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Processes PCM audio: configured with the input format, fed with input buffers, and read back
 * through getOutput.
 */
public interface AudioProcessor {

    /** An empty, direct buffer in native byte order. */
    ByteBuffer EMPTY_BUFFER = ByteBuffer.allocateDirect(0).order(ByteOrder.nativeOrder());

    /** Thrown when the processor cannot handle the input format. */
    class UnhandledFormatException extends Exception {
        public UnhandledFormatException(int sampleRateHz, int channelCount, int encoding) {
            super("Unhandled format: " + sampleRateHz + " Hz, " + channelCount + " channels in encoding "
                    + encoding);
        }
    }

    boolean configure(int sampleRateHz, int channelCount, int encoding) throws UnhandledFormatException;

    boolean isActive();

    int getOutputChannelCount();

    int getOutputEncoding();

    int getSampleRate();

    void queueInput(ByteBuffer buffer);

    void queueEndOfStream();

    ByteBuffer getOutput();

    boolean isEnded();

    void flush();

    void reset();
}
