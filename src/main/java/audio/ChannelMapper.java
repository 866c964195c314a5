/*
 * Picks, reorders or drops channels of interleaved 16-bit PCM according to a channel map.
 * configure copies the map given to setChannelMap into the active map and decides whether any work
 * is needed. queueInput copies each frame's chosen channels into a reused direct scratch buffer,
 * and getOutput hands that buffer out once. End of stream is reported only after the last output
 * has been taken, and reset forgets the map, buffer and format.
 */
package audio;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.util.Assertions;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

final class ChannelMapper implements AudioProcessor {
    private boolean inputEnded;
    private int[] channelMap;
    private int sampleRate;
    private ByteBuffer scratchBuffer;
    private ByteBuffer pendingOutput;
    private int inputChannelCount;
    private int[] activeChannelMap;
    private boolean active;

    public ChannelMapper() {
        this.pendingOutput = EMPTY_BUFFER;
        this.scratchBuffer = EMPTY_BUFFER;
        this.inputChannelCount = -1;
        this.sampleRate = -1;
    }

    @Override
    public ByteBuffer getOutput() {
        final ByteBuffer pendingOutput = this.pendingOutput;
        // Output is handed out only once; later calls return EMPTY_BUFFER, which is also what lets
        // isEnded report true.
        this.pendingOutput = AudioProcessor.EMPTY_BUFFER;
        return pendingOutput;
    }

    @Override
    public boolean isEnded() {
        return this.inputEnded && this.pendingOutput == AudioProcessor.EMPTY_BUFFER;
    }

    @Override
    public void queueInput(final ByteBuffer byteBuffer) {
        Assertions.checkState(this.activeChannelMap != null);
        final int position = byteBuffer.position();
        final int limit = byteBuffer.limit();
        // Whole input frames times mapped channels times 2 bytes; for example, 16 bytes of stereo
        // is 4 frames, and map {1} gives 4*1*2 = 8 bytes.
        final int outputSize = (limit - position) / (this.inputChannelCount * 2) * this.activeChannelMap.length * 2;
        if (this.scratchBuffer.capacity() < outputSize) {
            // The buffer only grows; a request that fits reuses it after clear.
            this.scratchBuffer = ByteBuffer.allocateDirect(outputSize).order(ByteOrder.nativeOrder());
        }
        else {
            ((Buffer) this.scratchBuffer).clear();
        }
        int i = position;
        while (i < limit) {
            for (int j = 0; j < this.activeChannelMap.length; ++j) {
                // Absolute reads leave the input position untouched until it is moved to limit
                // below; map entry j names the source channel for output slot j.
                this.scratchBuffer.putShort(byteBuffer.getShort(i + this.activeChannelMap[j] * 2));
            }
            i += this.inputChannelCount * 2;
        }
        ((Buffer) byteBuffer).position(limit);
        ((Buffer) this.scratchBuffer).flip();
        this.pendingOutput = this.scratchBuffer;
    }

    @Override
    public int getOutputChannelCount() {
        if (this.activeChannelMap != null) {
            return this.activeChannelMap.length;
        } else {
            return this.inputChannelCount;
        }
    }

    @Override
    public int getSampleRate() {
        return this.sampleRate;
    }

    @Override
    public int getOutputEncoding() {
        return C.ENCODING_PCM_16BIT;
    }

    @Override
    public void flush() {
        this.pendingOutput = AudioProcessor.EMPTY_BUFFER;
        this.inputEnded = false;
    }

    @Override
    public void queueEndOfStream() {
        this.inputEnded = true;
    }

    @Override
    public boolean configure(final int sampleRateHz, final int channelCount, final int encoding) throws AudioProcessor.UnhandledFormatException {
        // Compares the map from setChannelMap with the one used at the last configure;
        // Arrays.equals counts two nulls as equal.
        final boolean changed = !Arrays.equals(this.channelMap, this.activeChannelMap);
        this.activeChannelMap = this.channelMap;
        if (this.channelMap == null) {
            this.active = false;
            return changed;
        }
        if (encoding != C.ENCODING_PCM_16BIT) {
            throw new AudioProcessor.UnhandledFormatException(sampleRateHz, channelCount, encoding);
        }
        // Same map and same format means nothing to recompute, so it reports no change.
        if (!changed && this.sampleRate == sampleRateHz && this.inputChannelCount == channelCount) {
            return false;
        }
        this.sampleRate = sampleRateHz;
        this.inputChannelCount = channelCount;
        // Active if the channel count changes or any slot moves; map {0,1} on stereo stays
        // inactive, while {1,0} becomes active.
        this.active = (channelCount != this.channelMap.length);
        for (int i = 0; i < this.activeChannelMap.length; ++i) {
            final int channel = this.activeChannelMap[i];
            // A map naming a channel the input lacks is rejected.
            if (channel >= channelCount) {
                throw new AudioProcessor.UnhandledFormatException(sampleRateHz, channelCount, encoding);
            }
            this.active |= (channel != i);
        }
        return true;
    }

    /**
     * Takes effect only at the next configure.
     */
    public void setChannelMap(final int[] channelMap) {
        this.channelMap = channelMap;
    }

    @Override
    public boolean isActive() {
        return this.active;
    }

    @Override
    public void reset() {
        this.flush();
        this.scratchBuffer = AudioProcessor.EMPTY_BUFFER;
        this.inputChannelCount = -1;
        this.sampleRate = -1;
        this.activeChannelMap = null;
        this.channelMap = null;
        this.active = false;
    }
}
