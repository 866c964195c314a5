package app.galrivik.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class AlbumArtRetriever extends Thread {

    private Context context = null;
    private ArtListener callback = null;
    private MediaDescriptionCompat mediaItem = null;

    /**
     * Called from the worker thread, so an implementation that touches views must post that work
     * to the UI thread itself.
     */
    public interface ArtListener {
        void onAlbumArtReady(Bitmap bitmap);
    }

    public AlbumArtRetriever(Context context, MediaDescriptionCompat mediaItem, ArtListener callback) {
        this.context = context;
        this.mediaItem = mediaItem;
        this.callback = callback;
    }

    /**
     * A null context, item or callback is logged and no thread is started; an exception while
     * creating or starting the thread is also only logged.
     */
    public static void retrieveAlbumArt(Context context, MediaDescriptionCompat videoItem,
                                        ArtListener callback) {
        final String TAG = "Galrivik_DIT";
        String errorMessage = "retrieveAlbumArt: ";

        if (context == null) {
            Log.e(TAG,errorMessage + "context is null");
            return;
        }

        if (videoItem == null) {
            Log.e(TAG,errorMessage + "videoItem is null");
            return;
        }

        if (callback == null) {
            Log.e(TAG,errorMessage + "callback is null");
            return;
        }

        try {
            AlbumArtRetriever albumArtRetriever = new AlbumArtRetriever(context,videoItem,callback);
            albumArtRetriever.start();
        } catch (Exception e) {
            Log.e(TAG, "retrieveAlbumArt: exception = "+e.toString());
        }

    }

    /**
     * Used for playlist items: decodes straight from the icon URL with no disk cache. Any
     * IOException, including a malformed URL, falls back to the default art. If the stream is not
     * an image, decodeStream yields null and that null is returned as is.
     */
    private Bitmap fetchArtFromUrl() {
        String thumbnail = null;
        if (mediaItem.getIconUri() != null)
            thumbnail = mediaItem.getIconUri().toString();
        if (thumbnail != null) {
            try {
                URL url = new URL(thumbnail);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                Bitmap art = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
                return art;
            } catch (IOException e) {
                // fall back to the default album art
            }
        }
        return GalrivikUtils.getDefaultAlbumArt(context);
    }

    @Override
    public void run() {
        final String TAG = "Galrivik_DIT";
        Bitmap bitmap = null;

        Log.d(TAG, "Starting retrieving album art");

        // Radio streams skip all network and file access.
        if (GalrivikUtils.isRadioStream(mediaItem)) {
            bitmap = GalrivikUtils.getDefaultAlbumArt(context);
        } else {
            Uri imageUri = mediaItem.getIconUri();

            boolean isContentUri = false;
            if (imageUri != null && imageUri.toString().contains("content://"))
                isContentUri = true;


            if (GalrivikUtils.isLocalMedia(mediaItem) || isContentUri) {
                Log.d(TAG, "retrieving bitmap for local file.");
                bitmap = GalrivikUtils.getAlbumArt(context,mediaItem.getIconUri());
            } else {
                Bundle extras = mediaItem.getExtras();
                boolean isPlaylist = false;
                if (extras != null) {
                    // Items without extras, or without the flag, count as not being playlist
                    // items.
                    isPlaylist = extras.getBoolean("IS_PLAYLIST", false);
                }

                if (isPlaylist) {
                    Log.d(TAG, "Playlist item detecting. Retrieving album art");
                    bitmap = fetchArtFromUrl();
                } else {
                    Log.d(TAG, "Video item detected. Retrieving album art");
                    // The cache path is derived from the media id, and an existing file there
                    // counts as already downloaded.
                    String albumArtPath = GalrivikUtils.getScreenshotPath(context, mediaItem.getMediaId());
                    boolean alreadyDownloaded = GalrivikUtils.fileExists(albumArtPath);
                    Log.d(TAG, "Video item detected. already downloaded image = " + albumArtPath);
                    // Downloads only when the setting allows it and no cached file exists.
                    // Otherwise the cached path is decoded, and if that gives null the default art
                    // is used.
                    if (GalrivikUtils.shouldDownloadThumbnails(context) && !alreadyDownloaded) {
                        Log.d(TAG, "Downloading album art");
                        String thumbnail = null;
                        if (mediaItem.getIconUri() != null) {
                            thumbnail = mediaItem.getIconUri().toString();
                        }

                        if (thumbnail != null) {
                            try {
                                URL url = new URL(thumbnail);
                                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                                connection.setDoInput(true);
                                connection.connect();
                                InputStream input = connection.getInputStream();
                                // Opened with append false, so any existing file at the path is
                                // overwritten.
                                OutputStream output = new FileOutputStream(albumArtPath, false);
                                byte[] buffer = new byte[4096];
                                int bytesRead = -1;
                                // Copies in 4096-byte chunks; a 10000-byte image, for example,
                                // takes reads of 4096, 4096 and 1808 bytes before read returns -1.
                                while ((bytesRead = input.read(buffer)) != -1) {
                                    output.write(buffer, 0, bytesRead);
                                }
                                output.close();
                                input.close();
                                // Decodes from the saved file rather than the network stream, so
                                // later calls find and reuse the cached copy.
                                bitmap = GalrivikUtils.decodeBitmapFromFile(albumArtPath);
                            } catch (MalformedURLException e) {
                                Log.e(TAG, "MalformedURLException = " + e.toString());
                            } catch (IOException e) {
                                Log.e(TAG, "IOException = " + e.toString());
                                // A partial file would count as downloaded on the next call.
                                new File(albumArtPath).delete();
                            }

                            if (bitmap == null)
                                bitmap = GalrivikUtils.getDefaultAlbumArt(context);

                            if (bitmap != null) {
                                Log.d(TAG, "Starting updating image");
                                if (callback != null)
                                    callback.onAlbumArtReady(bitmap);
                            } else {
                                Log.e(TAG, "No valid Bitmap was retrieved");
                            }
                            // This download branch calls the listener itself, with a null check,
                            // and returns before the shared call at the end.
                            return;
                        }
                        // No icon URI means there is nothing to download, so the default art is
                        // used.
                        bitmap = GalrivikUtils.getDefaultAlbumArt(context);
                    } else {
                        bitmap = GalrivikUtils.decodeBitmapFromFile(albumArtPath);
                        if (bitmap == null)
                            bitmap = GalrivikUtils.getDefaultAlbumArt(context);
                    }
                }
            }
        }
        // Reached by every branch except the download branch above.
        callback.onAlbumArtReady(bitmap);
    }
}
