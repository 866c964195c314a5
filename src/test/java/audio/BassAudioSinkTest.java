package audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.un4seen.bass.BASS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BassAudioSinkTest {
    private final List<Integer> streams = new ArrayList<>();
    private int discontinuities;

    /** Half a second of 16-bit stereo at 44100 Hz. */
    private static ByteBuffer halfSecond() {
        return ByteBuffer.allocateDirect(88200);
    }

    @Test
    public void pcmReachesTheStreamAndThePositionFollowsTheTimestamps() throws Exception {
        BassAudioSink sink = new BassAudioSink();
        assertFalse(sink.writeBuffer(halfSecond(), 0));
        sink.setListener(new AudioSinkListener() {
            @Override public void onStreamCreated(int streamHandle) { streams.add(streamHandle); }
            @Override public void onPositionDiscontinuity() { discontinuities++; }
        });
        sink.configure(2, 2, 44100, 0, null, 0, 0);
        int stream = streams.get(0);
        assertNotEquals(0, stream);
        assertEquals(Long.MIN_VALUE, sink.getPositionUs(false));
        assertTrue(sink.hasBufferSpace());

        sink.fadeIn();
        assertTrue(sink.writeBuffer(halfSecond(), 2_000_000));
        assertEquals(88200, BASS.BASS_ChannelGetPosition(stream, BASS.BASS_POS_BYTE));
        assertEquals(2_500_000, sink.getPositionUs(false));

        // Buffers that follow on, or drift by less than 0.2 s, keep the base time.
        sink.writeBuffer(halfSecond(), 2_500_000);
        sink.writeBuffer(halfSecond(), 3_100_000);
        assertEquals(3_500_000, sink.getPositionUs(false));
        assertEquals(0, discontinuities);

        // A jump moves the position and is reported.
        sink.writeBuffer(halfSecond(), 8_000_000);
        assertEquals(8_500_000, sink.getPositionUs(false));
        assertEquals(1, discontinuities);

        // After a resync even a small drift is taken.
        sink.requestResync();
        sink.writeBuffer(halfSecond(), 8_600_000);
        assertEquals(9_100_000, sink.getPositionUs(false));
        assertEquals(2, discontinuities);

        sink.markEndOfStream();
        assertTrue(sink.isEnded());
        sink.reset();
        assertEquals(Long.MIN_VALUE, sink.getPositionUs(false));
        // Resumed after the reset, the position counts from the new base time.
        sink.writeBuffer(halfSecond(), 1_000_000);
        assertEquals(1_500_000, sink.getPositionUs(false));

        // Over 100 minutes of float stereo, buffers that follow on keep the base time.
        sink.configure(4, 2, 44100, 0, null, 0, 0);
        ByteBuffer tenSeconds = ByteBuffer.allocateDirect(44100 * 8 * 10);
        for (long i = 0; i < 620; i++) sink.writeBuffer(tenSeconds, i * 10_000_000);
        assertEquals(2, discontinuities);
        assertEquals(6_200_000_000L, sink.getPositionUs(false));
    }
}
