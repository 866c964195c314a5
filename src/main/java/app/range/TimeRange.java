package app.range;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.metadata.scte35.SpliceCommand;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.TimestampAdjuster;

/**
 * Parcel layout is two longs, the PTS time then the playback position. createFromParcel reads
 * them back in that order because Java evaluates constructor arguments left to right.
 */
public final class TimeRange extends SpliceCommand {
    public static final Parcelable.Creator<TimeRange> CREATOR = new TimeRangeCreator();

    public final long ptsTime;
    public final long playbackPositionUs;

    static final class TimeRangeCreator implements Parcelable.Creator<TimeRange> {
        TimeRangeCreator() {
        }

        @Override
        public TimeRange createFromParcel(Parcel parcel) {
            return new TimeRange(parcel.readLong(), parcel.readLong());
        }

        @Override
        public TimeRange[] newArray(int size) {
            return new TimeRange[size];
        }
    }

    private TimeRange(long ptsTime, long playbackPositionUs) {
        this.ptsTime = ptsTime;
        this.playbackPositionUs = playbackPositionUs;
    }

    static TimeRange read(ParsableByteArray reader, long position, TimestampAdjuster adjuster) {
        position = readPosition(reader, position);
        return new TimeRange(position, adjuster.adjustTsTimestamp(position));
    }

    // A 33-bit time value follows only when the top flag bit is set; otherwise the time is unset.
    static long readPosition(ParsableByteArray reader, long offset) {
        long flags = reader.readUnsignedByte();
        // Long.MIN_VALUE + 1, returned unchanged when no time follows.
        long position = C.TIME_UNSET;
        if ((flags & 128) != 0) {
            long highBit = flags & 1;
            long lowBits = reader.readUnsignedInt();
            // The mask applies to the whole sum, so it wraps at 2^33: offset 8589934590 plus
            // lowBits 3 gives 1.
            position = offset + lowBits + (highBit << 32) & 8589934591L;
        }

        return position;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(this.ptsTime);
        parcel.writeLong(this.playbackPositionUs);
    }
}
