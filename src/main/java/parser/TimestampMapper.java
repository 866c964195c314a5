package parser;

import com.google.android.exoplayer2.util.TimestampAdjuster;

/**
 * Maps 33-bit 90 kHz timestamps to playback times in microseconds, through ExoPlayer's
 * TimestampAdjuster (wrap-around included).
 */
public class TimestampMapper {
    private final TimestampAdjuster adjuster;

    /** firstSampleTimestampUs is the time the first mapped timestamp gets. */
    public TimestampMapper(long firstSampleTimestampUs) {
        adjuster = new TimestampAdjuster(firstSampleTimestampUs);
    }

    public long mapTimestamp(long timestamp) {
        return adjuster.adjustTsTimestamp(timestamp);
    }
}
