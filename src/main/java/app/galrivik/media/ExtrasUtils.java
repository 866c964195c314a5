package app.galrivik.media;

import android.os.Bundle;

/**
 * Media session extras that ask car and wear controllers to keep room for the queue, skip to
 * previous and skip to next buttons even while those actions are not available.
 */
public class ExtrasUtils {
    private static final String SLOT_RESERVATION_QUEUE = "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_QUEUE";
    private static final String SLOT_RESERVATION_SKIP_TO_PREV = "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_PREVIOUS";
    private static final String SLOT_RESERVATION_SKIP_TO_NEXT = "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_NEXT";

    public static void putSessionExtras(Bundle extras, boolean reserveQueue, boolean reserveSkipToPrevious, boolean reserveSkipToNext) {
        extras.putBoolean(SLOT_RESERVATION_QUEUE, reserveQueue);
        extras.putBoolean(SLOT_RESERVATION_SKIP_TO_PREV, reserveSkipToPrevious);
        extras.putBoolean(SLOT_RESERVATION_SKIP_TO_NEXT, reserveSkipToNext);
    }
}
