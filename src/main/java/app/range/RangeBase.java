package app.range;

import android.os.Parcelable;

/**
 * Base of the parcelable ranges; subclasses write themselves and supply their CREATOR.
 */
public abstract class RangeBase implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }
}
