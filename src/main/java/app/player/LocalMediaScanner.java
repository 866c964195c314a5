package app.player;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.media.MediaDescriptionCompat;
import android.text.format.DateUtils;

import java.util.ArrayList;

/**
 * Lists the device's music files from MediaStore for the local-files playlist. Each item's media
 * id is the file path (the player opens it as is), its description the artist and its icon the
 * album art; it is marked local.
 */
public class LocalMediaScanner {
    private static final Uri ALBUM_ART = Uri.parse("content://media/external/audio/albumart");

    public static ArrayList<MediaDescriptionCompat> queryLocalMedia(Context context) {
        ArrayList<MediaDescriptionCompat> items = new ArrayList<>();
        String[] projection = {MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DURATION};
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection, MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE);
        if (cursor == null) return items;
        try {
            while (cursor.moveToNext()) {
                Bundle extras = new Bundle();
                extras.putBoolean("GALRIVIK_MEDIA_LOCAL_TAG", true);
                extras.putString("GALRIVIK_MEDIA_DURATION_TAG", DateUtils.formatElapsedTime(cursor.getLong(4) / 1000));
                String artist = cursor.getString(2);
                items.add(new MediaDescriptionCompat.Builder()
                        .setMediaId(cursor.getString(0))
                        .setTitle(cursor.getString(1))
                        .setDescription(artist != null ? artist : "")
                        .setIconUri(ContentUris.withAppendedId(ALBUM_ART, cursor.getLong(3)))
                        .setExtras(extras)
                        .build());
            }
        } finally {
            cursor.close();
        }
        return items;
    }
}
