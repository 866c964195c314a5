/*
 * Checks that TimeRange.read takes one record at a time from a ParsableByteArray, adds the given
 * offset to its time within 33 bits, converts the result through a TimestampAdjuster, and returns
 * C.TIME_UNSET for both times when the record holds none. It also checks that a TimeRange keeps
 * both times through a Parcel.
 */
package app.range;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.TimestampAdjuster;

@RunWith(RobolectricTestRunner.class)
public class TimeRangeTest {
    @Test
    public void rangesAreReadFromBytesAndSurviveAParcel() {
        ParsableByteArray reader = new ParsableByteArray(new byte[] {
                (byte) 0xFF, 0, 0, 0, 5,              // flagged, 33rd bit set, 5
                (byte) 0xFE, 0, 1, 0x5F, (byte) 0x95, // flagged, 90005
                0x7F});                               // no time
        // The adjuster maps the first timestamp it sees to 1,000,000 us, which is why the first
        // range's playback position is exactly that value.
        TimestampAdjuster adjuster = new TimestampAdjuster(1_000_000);

        TimeRange first = TimeRange.read(reader, 10, adjuster);
        assertEquals(10 + 5 + (1L << 32), first.ptsTime);
        assertEquals(1_000_000, first.playbackPositionUs);
        // The 33-bit sum wraps: 2^33 - 90000 + 90005 gives 5.
        TimeRange second = TimeRange.read(reader, (1L << 33) - 90000, adjuster);
        assertEquals(5, second.ptsTime);
        // The one-byte record is read with the same offset of 10, yet neither time comes out set.
        TimeRange unset = TimeRange.read(reader, 10, adjuster);
        assertEquals(C.TIME_UNSET, unset.ptsTime);
        assertEquals(C.TIME_UNSET, unset.playbackPositionUs);

        Parcel parcel = Parcel.obtain();
        first.writeToParcel(parcel, first.describeContents());
        // Rewinds the parcel so the creator reads from where writing began.
        parcel.setDataPosition(0);
        TimeRange copy = TimeRange.CREATOR.createFromParcel(parcel);
        assertEquals(first.ptsTime, copy.ptsTime);
        assertEquals(first.playbackPositionUs, copy.playbackPositionUs);
        parcel.recycle();
    }
}
