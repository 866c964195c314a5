/*
 * Checks ChannelMapper as an audio processor. With the map {2, 0} it turns three-channel 16-bit
 * frames into two-channel frames holding input channels 2 and 0, takes all queued input at once
 * and hands its output out only once. It refuses float input and a map that names a channel the
 * input lacks.
 */
package audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ChannelMapperTest {
    private static ByteBuffer pcm(short... samples) {
        // A direct buffer in native order, so putShort writes each sample as a platform PCM buffer
        // holds it.
        ByteBuffer buffer = ByteBuffer.allocateDirect(samples.length * 2).order(ByteOrder.nativeOrder());
        for (short s : samples) buffer.putShort(s);
        // flip makes the written samples readable from position 0.
        buffer.flip();
        return buffer;
    }

    @Test
    public void selectsAndReordersChannelsByTheMap() throws Exception {
        ChannelMapper mapper = new ChannelMapper();
        mapper.setChannelMap(new int[] {2, 0});
        // The third argument is the encoding: 2 is 16-bit PCM, and the 4 used below is float PCM.
        assertTrue(mapper.configure(44100, 3, 2));
        assertTrue(mapper.isActive());
        assertEquals(2, mapper.getOutputChannelCount());

        ByteBuffer input = pcm((short) 1, (short) 2, (short) 3, (short) 4, (short) 5, (short) 6);
        mapper.queueInput(input);
        assertFalse(input.hasRemaining());
        ByteBuffer output = mapper.getOutput();
        // Two frames of two 16-bit samples make 8 bytes: frame 1 2 3 becomes 3 1, frame 4 5 6
        // becomes 6 4.
        assertEquals(8, output.remaining());
        assertEquals(3, output.getShort());
        assertEquals(1, output.getShort());
        assertEquals(6, output.getShort());
        assertEquals(4, output.getShort());
        // With no new input queued, a second call returns the shared empty buffer.
        assertSame(AudioProcessor.EMPTY_BUFFER, mapper.getOutput());
    }

    @Test
    public void refusesFormatsItCannotMap() {
        ChannelMapper mapper = new ChannelMapper();
        mapper.setChannelMap(new int[] {0, 1});
        // float PCM, then a map naming a channel the input lacks
        assertThrows(AudioProcessor.UnhandledFormatException.class, () -> mapper.configure(44100, 2, 4));
        mapper.setChannelMap(new int[] {0, 2});
        assertThrows(AudioProcessor.UnhandledFormatException.class, () -> mapper.configure(44100, 2, 2));
    }
}
