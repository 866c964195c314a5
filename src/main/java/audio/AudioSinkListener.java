package audio;

/**
 * Told by an AudioSink about its output stream and about jumps in its position.
 */
public interface AudioSinkListener {

    /** A new output stream was created; earlier handles are gone. */
    void onStreamCreated(int streamHandle);

    /** The position jumped because the written timestamps did not follow on. */
    void onPositionDiscontinuity();
}
