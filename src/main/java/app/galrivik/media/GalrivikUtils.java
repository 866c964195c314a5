/*
 * Collects static helpers for a media player: scraping YouTube pages into MediaDescriptionCompat
 * playlists, reading and writing settings, building file paths, checking the network, working on
 * bitmaps, sharing items and sending broadcasts to receivers. The search methods fetch a page with
 * fetchYoutubeJsonObject, walk a fixed JSON path down to an array of renderer objects, turn each
 * video entry into a description through parseVideoItem and report the list through PlaylistView
 * callbacks. The settings file, data files and screenshots all live under the folder returned by
 * getAppDirectory, which creates folders on demand. Two static caches, the default album art and
 * the screen height, are filled on first use and then kept for the life of the process.
 */
package app.galrivik.media;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;

import com.zenmedor.galrivik.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.jsoup.nodes.Document;

import youtube.playlist.PlaylistView;

/**
 * Holds only static members; the two cache fields below are shared by every caller.
 */
public class GalrivikUtils
{

    /**
     * constants
     **/

    // log tag
    private static final String TAG = "Galrivik_Utils";

    // key settings
    private static final String KEY_ADS_ENABLED = "KEY_ADS_ENABLED";

    // cached things
    private static Bitmap defaultAlbumArt = null;
    /**
     * Pixel height of the default display as measured by getScreenHeight; 0 means not measured
     * yet, and once set it is not refreshed.
     */
    private static int screenHeight = 0;

    public static String extractYoutubeId(String url)
    {
        String videoId = null;
        Pattern pattern =
                Pattern.compile(
                        "(?:youtube(?:-nocookie)?\\.com\\/(?:[^\\/\\n\\s]+\\/\\S+\\/|(?:v|e(?:mbed)?)\\/|\\S*?[?&]v=)|youtu\\.be\\/)([a-zA-Z0-9_-]{11})",
                        Pattern.CASE_INSENSITIVE);

        // find() searches anywhere in the input, so text around the link does not prevent a match.
        Matcher matcher = pattern.matcher(url);
        if (matcher.find())
        {
            videoId = matcher.group(1);
        }

        return videoId;
    }

    /**
     * Builds the high-quality thumbnail URL for a video id; the id is inserted as given, without
     * checks or encoding.
     */
    public static String buildThumbnailUrl(String videoId)
    {
        String url;
        url = "https://img.youtube.com/vi/" + videoId + "/hqdefault.jpg";

        return url;
    }

    /**
     * Downloads a YouTube page and pulls out the ytInitialData value as a JSONObject. It returns
     * null when the page is empty, when a marker is missing or when the text does not parse. The
     * body is read line by line and unescaped with a chain of string replacements. It is then cut
     * between the ytInitialData assignment and an end marker before parsing. An IOException is
     * logged and gives null. A parse failure is logged with a window around the error, followed by
     * a full dump of the text.
     */
    public static JSONObject fetchYoutubeJsonObject(String youtubeUrl)
    {
        try
        {
            URL url = new URL (youtubeUrl);
            // The connection keeps default settings: a plain GET with no timeouts set, running on
            // the calling thread, so callers must stay off the main thread, where Android rejects
            // network access.
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            String str="";

            try
            {
                BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader r = new BufferedReader(new InputStreamReader(in));
                StringBuilder total = new StringBuilder();
                String line;

                while ((line = r.readLine()) != null)
                    total.append(line);

                // pre process
                str = total.toString()
                        .replace("\\x22","\"")
                        .replace("\\x3d","=")
                        .replace("\\x7b","{")
                        .replace("\\x5b","[")
                        .replace("\\x7d","}")
                        .replace("\\x5d","]")
                        .replace("\\u0026", "&")
                        .replace("\\&", "&")
                        .replace("\\/","/")
                        .replace("\\\\\"","'")// \\"
                        .replace("{\\\"","{\"") // {\"
                        .replace("\\\":", "\":")// \"
                        .replace(":\\\"", ":\"")// \"
                        .replace("\\\",", "\",")// \",
                        .replace(",\\\"", ",\"")// ,\"
                        .replace("\\\"}", "\"}")// \"}
                        .replace("x27", "'"); // html characters
                // Closing the reader also closes the wrapped stream. The finally block below
                // disconnects even when reading throws, and such an exception then reaches the
                // outer IOException handler.
                r.close();
            }

            finally
            {
                urlConnection.disconnect();
            }


            // An empty body, including a response with no lines, ends here with null.
            if (TextUtils.isEmpty(str))
                return null;

            int startPos = str.indexOf("ytInitialData");
            if (startPos != -1)
            {
                // indexOf finds the first occurrence of the name. The second substring starts two
                // characters after the first '=' that follows it, skipping the '=' and the space
                // after it, so str begins with the first character of the assigned value.
                str = str.substring(startPos);
                str = str.substring(str.indexOf("=")+2);
            }

            // The end marker is searched in the already trimmed text, so pos is relative to the
            // new start. With scraper_data_end, len is -1 and the cut ends before pos - 3.
            // Otherwise the last }}'; is used with len 4, so the cut ends at pos + 2 and keeps
            // both closing braces but drops the quote and the semicolon.
            int pos = str.lastIndexOf("scraper_data_end");
            int len = -1;

            if (pos == -1)
            {
                pos = str.lastIndexOf("}}';");
                len = 4;
            }

            // now create a json object
            Log.e(TAG, "getYoutubeJSonObject ~~~~~~~ pos start = " + startPos);
            Log.e(TAG, "getYoutubeJSonObject ~~~~~~~ pos end = " + pos);

            // startPos is checked only here, so a page without ytInitialData still goes through
            // the end-marker search before returning null.
            if (startPos == -1  || pos == -1)
            {
                return null;
            }
            else
            {
                // startTag 1 drops the first character of the trimmed text. Example: if the final
                // }}'; sits at index 500, the parsed text is str.substring(1, 502).
                int startTag = 1;
                int endTag = pos + len;

                str = str.substring(startTag, endTag-2);

                try
                {
                    // Any Exception from parsing is caught and logged, and the method then falls
                    // through to the null return at the end.
                    JSONObject json = new JSONObject(str);
                    Log.e(TAG, "getYoutubeJSonObject: jsonObject =  valid");
                    return json;

                }
                catch (Exception ee)
                {
                    Log.e(TAG, "getYoutubeJSonObject: exception = " + ee.toString());

                    try
                    {
                        // Reads the error offset from the exception message. The phrase is 32
                        // characters long, so +33 also skips the space after it, and the next five
                        // characters are parsed as the number. Fewer digits, another message or an
                        // offset near either end of str throws here and is swallowed, which leaves
                        // only the dump below.
                        int errIndexStart = ee.toString().indexOf("Unterminated object at character") + 33;
                        String errIndexText = ee.toString().substring(errIndexStart, errIndexStart + 5);
                        int errIndex = Integer.valueOf(errIndexText);
                        Log.e(TAG, "getYoutubeJsonObject : errIndex = " + errIndex);
                        Log.e(TAG, "getYoutubeJSonObject -- > str = " + str.substring(errIndex - 25, errIndex + 25));
                    }
                    catch (Exception eee) {}

                    // dump the text to the log in chunks
                    int count = 0;
                    // Splits the text for logcat, which truncates long entries. A 7000-character
                    // string is logged as chunks of 3000, 3000 and 1000 characters, numbered 0 to
                    // 2.
                    while (str.length() > 0)
                    {
                        Log.d(TAG, "getYoutubeJSonObject: message " + count + " = " + str.substring(0, Math.min(3000, str.length()))) ;
                        str = str.substring(Math.min(3000, str.length()));
                        count++;
                    }

                }
            }

        }
        catch (IOException e)
        {
            Log.e(TAG, "getYoutubeJSonObject: exception = " + e.toString());
        }

        return null;
    }


    /**
     * Reports whether some network can reach the internet. From Lollipop on, it returns true at
     * the first network that has the INTERNET capability and a connected NetworkInfo, and it gives
     * false straight away when there are no networks. When networks exist but none qualifies, and
     * on older versions, the answer falls back to whether the active network is connected.
     */
    public static boolean isNetworkAvailable(Context context)
    {
        boolean result = true;
        NetworkInfo active = null;

        ConnectivityManager connectivityManager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
        {
            Network[] nws = connectivityManager.getAllNetworks();

            if (nws == null || nws.length == 0)
            {
                result = false;
            }
            else
            {
                for (Network network : nws)
                {
                    NetworkCapabilities capabilities =
                        connectivityManager.getNetworkCapabilities(network);

                    // getNetworkCapabilities can return null for a network that went away between
                    // the two calls, so such entries are skipped.
                    if (capabilities != null)
                    {
                        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
                        {
                            NetworkInfo info = connectivityManager.getNetworkInfo(network);
                            if (info != null && info.isConnected())
                            {
                                return true;
                            }
                        }
                    }
                }
            }
        }

        // result is false here only when the network list was null or empty, which skips the
        // active-network check.
        if (result)
        {
            active = getActiveNetworkInfo(context);
            if (active == null || !active.isConnected())
                result = false;
        }

        return result;
    }


    /**
     * True only when the active network is connected and of Wi-Fi type; no active network gives
     * false.
     */
    public static boolean isWifiConnected(Context context)
    {
        boolean result = false;
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info != null)
        {
            if (info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI)
                result = true;
        }

        return result;
    }


    /**
     * Reads the local flag from the item's extras; a null item, null extras or a missing key all
     * give false. parseVideoItem stores false for scraped videos, and loadLastMediaItem restores a
     * saved value.
     */
    public static boolean isLocalMedia(MediaDescriptionCompat item)
    {
        if (item == null)
            return false;

        boolean result = false;
        Bundle b = item.getExtras();

        if (b != null)
        {
            if (b.containsKey("GALRIVIK_MEDIA_LOCAL_TAG"))
                result = b.getBoolean("GALRIVIK_MEDIA_LOCAL_TAG");
        }

        return result;
    }


    /**
     * A radio stream is recognized by an icon URI whose text is exactly radio_stream_item. A null
     * icon URI throws inside the try and counts as false.
     */
    public static boolean isRadioStream(MediaDescriptionCompat item)
    {
        if (item == null)
            return false;

        boolean result = false;

        try
        {
            result = item.getIconUri().toString().equals("radio_stream_item");
        }
        catch (Exception e) { }


        return result;
    }


    /**
     * Uses the same <app dir>/data/<filename>.data layout as getDataFilePath; calling it creates
     * the data folder if it is missing.
     */
    public static boolean hasDataFile(Context context, String filename)
    {
        String path = getAppDirectory(context, "data") + File.separator + filename + ".data";
        return new File(path).exists();
    }

    /**
     * State 1 maps to play and every other value to pause. The broadcast goes through
     * sendToReceivers, so only receivers found by the package manager get it.
     */
    private static void sendPlaybackStateBroadcast(int state, Context context)
    {
        String stateName = (state == 1) ? "play" : "pause";
        Intent intent = new Intent("com.zenmedor.UpdateState");
        intent.putExtra("state", stateName);
        sendToReceivers(context, intent);
    }


    /**
     * Starts logcat as a separate process writing to the given path and does not wait for it; only
     * a failure to launch is logged.
     */
    public static void startLogcat(String path)
    {
        String command = "logcat -f " + path + "\n";
        try
        {
            Runtime.getRuntime().exec(command);
        }

        catch (IOException e)
        {
            Log.e(TAG, "Failed to launch logcat. Error = " + e.toString());
        }

    }


    // read a text file and return a json object
    public static JSONObject loadJsonFromFile(Context context, String path)
    {
        // Returns null when the file cannot be opened or read, or when its text is not a JSON
        // object. The bytes are turned into text with the platform default charset.
        String json = null;

        try (FileInputStream is = new FileInputStream(new File(getAppDirectory(context, "") + path)))
        {
            //Load data (json) from file
            // The path is taken relative to the app directory. available() is used as the full
            // size, which works here because the file is local and read in one call.
            int size = is.available();
            byte[] buffer = new byte[size];

            is.read(buffer);
            is.close();

            json = new String (buffer);
            return new JSONObject(json);


        }
        catch (IOException ex)
        {
            Log.e(TAG, "loadJsonFromFile : error = " + ex.toString());
        }
        catch (JSONException ex)
        {
            Log.e(TAG, "loadJsonFromFile : error = " + ex.toString());
        }

        return null;
    }


    /**
     * Turns one renderer object into a playlist entry and appends it to container. Nothing is
     * added when videoId is absent or empty, or when no title can be found. The title is tried
     * from headline.runs[0].text, then title.runs[0].text, then title.simpleText. The entry
     * carries the id as media id and the thumbnail URL as icon. When present,
     * lengthText.runs[0].text is stored as the duration extra.
     */
    private static void parseVideoItem(JSONObject item, ArrayList<MediaDescriptionCompat> container)
    {
        try
        {
            // getString throws when videoId is absent; the outer catch logs it and the item is
            // dropped.
            String videoId = item.getString("videoId");
            if (!TextUtils.isEmpty(videoId))
            {
                String title = "";

                try
                {
                    if (item.has("headline") && item.getJSONObject("headline").has("runs"))
                    {
                        title = item.getJSONObject("headline").getJSONArray("runs").getJSONObject(0).getString("text");
                    }
                    else if (item.has("title") && item.getJSONObject("title").has("runs"))
                    {
                        title = item.getJSONObject("title").getJSONArray("runs").getJSONObject(0).getString("text");
                    }

                    Log.e(TAG, "process_json_list:  title = " + title);

                }
                catch (JSONException ex)
                {
                    Log.e(TAG, "process_json_list: exception title = " + ex.toString());
                }

                if (TextUtils.isEmpty(title))
                {
                    try
                    {
                        title = item.getJSONObject("title").getString("simpleText");
                    }
                    catch (JSONException ex)
                    {
                        Log.e(TAG, "process_json_list: exception title = " + ex.toString());
                    }
                }

                if (TextUtils.isEmpty(title))
                    return;


                // the title can be in the form of title or artist - title
                String artist = "";
                String artTitle = title;
                // String.split takes a regex and drops trailing empty strings. Example: Artist -
                // Song - Live gives artist Artist and title Song- Live, because only the first two
                // tokens are trimmed and the later ones are joined back with a bare dash. Song-
                // splits into one token, so the whole text stays the title and the artist is
                // empty.
                String[] tokens = title.split("-");

                if (tokens != null)
                {
                    if (tokens.length >= 2)
                    {
                        artTitle = tokens[1].trim();
                        for (int i = 2; i < tokens.length; i++)
                        {
                            artTitle += "-";
                            artTitle += tokens[i];
                        }

                        artist = tokens[0].trim();
                    }
                }

                MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
                builder.setMediaId(videoId);
                builder.setTitle(artTitle);
                builder.setDescription(artist);
                builder.setIconUri(Uri.parse(buildThumbnailUrl(videoId)));

                Bundle extras = new Bundle();
                // The duration is optional: a missing lengthText is logged, and the extras are
                // built without it.
                try
                {
                    String duration =
                        item.getJSONObject("lengthText")
                            .getJSONArray("runs")
                            .getJSONObject(0)
                            .getString("text");

                    extras.putString("GALRIVIK_MEDIA_DURATION_TAG", duration);
                }
                catch (JSONException ex)
                {
                    Log.e(TAG, "process_json_list: exception = " + ex.toString());
                }

                // Scraped videos are marked non-local, so isLocalMedia returns false for them and
                // shareToApps will share them.
                extras.putBoolean("GALRIVIK_MEDIA_LOCAL_TAG", false);
                builder.setExtras(extras);

                container.add(builder.build());
            }
        }

        catch (JSONException ex)
        {
            Log.e(TAG, "process_json_list: exception = " + ex.toString());
        }
    }


    /**
     * Every read builds a new PropertiesConfig over <app root>/suampconfig.xml, so each call goes
     * back to the settings file. Any exception while building the config or reading the key is
     * logged and yields defaultValue.
     */
    public static boolean retrieveBooleanSetting(Context context, String key, boolean defaultValue)
    {
        // the key values are stored in PropertiesConfig format
        boolean result = defaultValue;
        try
        {
            PropertiesConfig config =
                new PropertiesConfig(getAppDirectory(context,  "") + "suampconfig.xml");

            result = config.getBoolean(key, defaultValue);
        }
        catch (Exception ex)
        {
            Log.e(TAG, "retrieveBooleanSetting: exception = " + ex.toString());
        }

        return result;
    }


    /**
     * Same pattern as the boolean reader: a fresh config on each call, and defaultValue on any
     * exception.
     */
    public static int retrieveIntSetting(Context context, String key, int defaultValue)
    {
        // the key values are stored in PropertiesConfig format
        int result = defaultValue;
        try
        {
            PropertiesConfig config =
                new PropertiesConfig(getAppDirectory(context,  "") + "suampconfig.xml");

            result = config.getInt(key, defaultValue);
        }
        catch (Exception ex)
        {
            Log.e(TAG, "retrieveIntSetting: exception = " + ex.toString());
        }

        return result;
    }


    /**
     * Rebuilds the last played item from five saved settings. An empty LAST_MEDIA_ID, which is
     * also its default, gives null. The other text fields fall back to empty strings, and the
     * local flag falls back to false.
     */
    public static MediaDescriptionCompat loadLastMediaItem(Context context)
    {
        String id = retrieveStringSetting(context, "LAST_MEDIA_ID", "");
        String title = retrieveStringSetting(context, "LAST_MEDIA_TITLE", "");
        String artist = retrieveStringSetting(context, "LAST_MEDIA_ARTIST", "");
        String art = retrieveStringSetting(context, "LAST_MEDIA_ART", "");

        MediaDescriptionCompat result = null;
        if (!id.equals(""))
        {
            MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
            builder.setMediaId(id);
            builder.setTitle(title);
            builder.setDescription(artist);
            builder.setIconUri(Uri.parse(art));
            Bundle extras = new Bundle();
            extras.putBoolean("GALRIVIK_MEDIA_LOCAL_TAG", retrieveBooleanSetting(context, "LAST_MEDIA_LOCAL", false));
            builder.setExtras(extras);
            result = builder.build();
        }

        return result;
    }

    /**
     * Same read pattern as the other getters; the value comes back unchanged as text, or
     * defaultValue on any exception.
     */
    public static String retrieveStringSetting(Context context, String key, String defaultValue)
    {
        // the key values are stored in PropertiesConfig format
        String result = defaultValue;
        try
        {
            PropertiesConfig config =
                    new PropertiesConfig(getAppDirectory(context,  "") + "suampconfig.xml");

            result = config.getString(key, defaultValue);
        }
        catch (Exception ex)
        {
            Log.e(TAG, "retrieveStringSetting: exception = " + ex.toString());
        }

        return result;
    }

    /**
     * A FileWriter opened with only a path replaces earlier contents instead of appending. If the
     * app root cannot be created, the method returns without writing and without reporting it.
     */
    public static void writeFile(Context context, String text, String relativePath)
    {
        // The path is relative to the app directory. Write errors are only printed.
        File file = new File(getAppDirectory(context, ""));
        if (!file.exists())
        {
            if (!file.mkdirs())
                return;
        }

        try (FileWriter fileWriter = new FileWriter(getAppDirectory(context, "") + relativePath))
        {
            fileWriter.write(text);
            fileWriter.flush();
            fileWriter.close();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Draws bm into a new ARGB_4444 bitmap of the requested size, scaling each axis on its own, so
     * the aspect ratio is not kept. Example: scaling 200x100 to 100x100 gives scaleX 0.5 and
     * scaleY 1.0, which halves only the width. The filter flag smooths the scaled pixels, and the
     * source bitmap is left unchanged.
     */
    public static Bitmap scaleBitmap(Bitmap bm, final int newWidth, final int newHeight)
    {
        final Bitmap scratchImage = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_4444);
        final float oldWidth = bm.getWidth();
        final float oldHeight = bm.getHeight();

        final float scaleX = (float) newWidth / oldWidth;
        final float scaleY = (float) newHeight / oldHeight;

        final Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(scaleX, scaleY, 0, 0);

        final Canvas canvas = new Canvas(scratchImage);
        canvas.setMatrix(scaleMatrix);
        canvas.drawBitmap(bm, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));

        return scratchImage;
    }


    /**
     * search related videos based on the current track id..
     *
     **/

    public static void searchRelatedVideos(Context context, PlaylistView listener, String searchCriteria)
    {
        // Loads videos related to a video id, or trending videos when the id is empty, and reports
        // them to listener. Both the callbacks and the network fetch run on the calling thread.
        // Each branch ends with onPlaylistsLoaded followed by onLoadFinished on the same list,
        // also when the fetch fails.
        if (listener == null)
        {
            Log.e(TAG, "searchRelatedYoutubeVideos: null listener");
            return;
        }

        if (searchCriteria == null)
        {
            Log.e(TAG, "searchRelatedYoutubeVideos: null searchCriteria");
            return;
        }

        // onLoadStarted is called before any work starts. A null listener or null criteria returns
        // without any callback.
        listener.onLoadStarted();

        // check if rec videos are used, or because the trending videos will be used.
        boolean apiReq = false;

        // A non-empty criterion is treated as a video id and turned into its watch page URL; the
        // empty string selects the trending feed.
        if (!TextUtils.isEmpty(searchCriteria))
        {
            searchCriteria = "https://www.youtube.com/watch?v=" + searchCriteria;
            apiReq = true;
        }
        else
            searchCriteria = "https://www.youtube.com/feed/trending";


        Log.e(TAG, "searchRelatedYoutubeVideos: searchCriteria = " + searchCriteria);

        JSONArray items = null;
        JSONObject json = null;

        ArrayList<MediaDescriptionCompat> playlist = new ArrayList<>();
        json = fetchYoutubeJsonObject(searchCriteria);

        if (json == null)
        {
            listener.onPlaylistsLoaded(playlist);
            // onLoadFinished gets 1 when at least one item was found and 2 when the list is empty.
            listener.onLoadFinished (playlist.size() > 0 ? 1 : 2);
            return;
        }


        if (apiReq)
        {
            try
            {
                // If any step of this fixed path is missing, the exception is logged and items
                // stays null, which leads to an empty playlist. When an entry holds an
                // itemSectionRenderer, its contents replace the list, since in that layout the
                // videos sit one level deeper.
                items = json.getJSONObject("contents")
                            .getJSONObject("twoColumnWatchNextResults")
                            .getJSONObject("secondaryResults")
                            .getJSONObject("secondaryResults")
                            .getJSONArray("results");

                for (int i = 0; i < items.length(); i++)
                {
                    if (items.getJSONObject(i).has("itemSectionRenderer"))
                    {
                        items = items.getJSONObject(i).getJSONArray("contents");
                        break;
                    }
                }
            }

            catch (Exception ex)
            {
                Log.e(TAG, "searchRelatedYoutubeVideos: exception = " + ex.toString());
            }



            if (items != null)
            {
                Log.e(TAG, "searchRelatedYoutubeVideos:  size = " + items.length());
                // traverse each item and check if there is a video renderer item.

                for (int i = 0; i < items.length(); i++)
                {
                    try
                    {
                        // The break after the first compactVideoRenderer means this branch adds at
                        // most one entry. Entries that fail to read are logged and skipped.
                        if (items.getJSONObject(i).has("compactVideoRenderer"))
                        {
                            parseVideoItem(items.getJSONObject(i).getJSONObject("compactVideoRenderer"), playlist);
                            break;

                        }
                    }
                    catch (JSONException ex)
                    {
                        Log.e(TAG, "searchRelatedYoutubeVideos: ex = " + ex.toString());
                    }
                }
            }
        }
        else // trending videos
        {
            try
            {
                // Trending videos are read from the section list of the first tab.
                items = json.getJSONObject("contents")
                    .getJSONObject("singleColumnBrowseResultsRenderer")
                    .getJSONArray("tabs")
                    .getJSONObject(0)
                    .getJSONObject("tabRenderer")
                    .getJSONObject("content")
                    .getJSONObject("sectionListRenderer")
                    .getJSONArray("contents");
            }
            catch (Exception ex)
            {
                Log.e(TAG, "searchRelatedYoutubeVideos: exception = " + ex.toString());
            }

            if (items != null)
            {
                Log.e(TAG, "searchRelatedYoutubeVideos  size = " + items.length());

                for (int i = 0; i < items.length(); i++)
                {
                    JSONObject videoItem = null;
                    try
                    {
                        // Each section is expected to hold a videoWithContextRenderer as its first
                        // content. An entry without that shape throws, is logged and is skipped.
                        videoItem =
                            items.getJSONObject(i)
                                    .getJSONObject("itemSectionRenderer")
                                    .getJSONArray("contents")
                                    .getJSONObject(0)
                                    .getJSONObject("videoWithContextRenderer");

                        if (videoItem == null)
                            continue;
                    }
                    catch (Exception ex)
                    {
                        Log.e(TAG, "searchRelatedYoutubeVideo: exception = " + ex.toString());
                        continue;
                    }

                    parseVideoItem(videoItem, playlist);
                }
            }


            Log.e(TAG, "searchRelatedYoutubeVideos: size = " + playlist.size());

        }

        listener.onPlaylistsLoaded(playlist);
        listener.onLoadFinished(playlist.size() > 0 ? 1 : 2);
    }

    /**
     * The null checks match those of the paged method, so a null listener or query returns with no
     * callback. URLEncoder.encode throws UnsupportedEncodingException only for an unknown charset
     * name, and UTF-8 is always supported.
     */
    public static void searchYoutubeVideos(PlaylistView listener, String searchCriteria, boolean searchFilters, int pageNumber) throws UnsupportedEncodingException
    {
        if (listener == null)
        {
            Log.e(TAG, "searchYoutubeVideos: null listener");
            return;
        }

        if (searchCriteria == null)
        {
            Log.e(TAG, "searchYoutubeVideos: null searchCriteria");
            return;
        }

        listener.onLoadStarted();

        // now build the string based on the parameters
        String sc = "https://www.youtube.com/";
        if (!searchCriteria.equals(""))
        {
            if (searchFilters)
            {
                sc += "results?sp=EgIQAw%253D%253D&q=";
                sc += URLEncoder.encode(searchCriteria, "UTF-8");
            }
            else
            {
                sc += "results?search_query=";
                sc += URLEncoder.encode(searchCriteria, "UTF-8");

                if (pageNumber >= 1)
                    sc += "&page=" + pageNumber;
            }
        }

        Log.e(TAG, "searchYoutubeVideos: searchCriteria = " + sc);

        // This passes the raw searchCriteria on, not the URL built above. The paged method builds
        // its own URL and calls onLoadStarted again.
        searchYoutubeVideosPaged(listener, searchCriteria, searchFilters, pageNumber);
    }

    public static void searchYoutubeVideosPaged(
            PlaylistView listener,
            String searchCriteria,
            boolean filtered,
            int pageNumber) throws UnsupportedEncodingException
    {
        if (listener == null)
        {
            Log.e(TAG, "searchYoutubeVideos2: null listener");
            return;
        }

        if (searchCriteria == null)
        {
            Log.e(TAG, "searchYoutubeVideos: null searchCriteria");
            return;
        }

        listener.onLoadStarted();

        String sc = "https://www.youtube.com/";
        if (!TextUtils.isEmpty(searchCriteria))
        {
            // Both queries are URL-encoded as UTF-8. The unfiltered one carries a page parameter
            // only for page >= 1. An empty query fetches the site root.
            if (filtered)
            {
                sc += "results?sp=EgIQAw%253D%253D&q=";
                sc += URLEncoder.encode(searchCriteria, "UTF-8");
            }
            else
            {
                sc += "results?search_query=";
                sc += URLEncoder.encode(searchCriteria, "UTF-8");

                if (pageNumber >= 1)
                    sc += "&page=" + pageNumber;
            }
        }

        Log.e(TAG, "searchYoutubeVideos2: searchCriteria is = " + sc);

        JSONArray items = null;
        JSONObject json = null;

        ArrayList<MediaDescriptionCompat> playlist = new ArrayList<>();
        json = GalrivikUtils.fetchYoutubeJsonObject(sc);

        if (json != null)
        {
            try
            {
                // Index 1 is tried first, and any failure on that path retries with index 0. If
                // both fail, items stays null and an empty list is reported.
                items =
                    json.getJSONObject("contents")
                            .getJSONObject("sectionListRenderer")
                            .getJSONArray("contents")
                            .getJSONObject(1)
                            .getJSONObject("itemSectionRenderer")
                            .getJSONArray("contents");
            }
            catch (Exception ex)
            {
                Log.e(TAG, "searchYoutubeVideos2: exception1 = " + ex.toString());
                try
                {
                    items =
                        json.getJSONObject("contents")
                            .getJSONObject("sectionListRenderer")
                            .getJSONArray("contents")
                            .getJSONObject(0)
                            .getJSONObject("itemSectionRenderer")
                            .getJSONArray("contents");
                }
                catch (Exception ex2)
                {
                    Log.e(TAG, "searchYoutubeVideos2: exception2 = " + ex2.toString());
                }
            }
        }

        if (items != null)
        {
            Log.e(TAG, "searchYoutubeVideos2: items size = " + items.length());

            // traverse each item and check if there is a video renderer item.

            for (int i = 0; i < items.length(); i++)
            {
                try
                {
                    // Unlike the related-videos search, this loop does not stop at the first
                    // match, so each compactVideoRenderer entry is parsed; other kinds of entries
                    // are skipped.
                    if (items.getJSONObject(i).has("compactVideoRenderer"))
                        parseVideoItem(items.getJSONObject(i).getJSONObject("compactVideoRenderer"), playlist);
                }
                catch (JSONException ex)
                {
                    Log.e(TAG, "searchYoutubeVideos: exception = " + ex.toString());
                }
	        }
        }
        else
            Log.e(TAG, "searchYoutubeVideos2: no items found!!");

        // Reached after the argument checks also when the fetch or the parse failed, so the
        // listener gets both callbacks after onLoadStarted.
        listener.onPlaylistsLoaded(playlist);
        listener.onLoadFinished (playlist.size() > 0 ? 1 : 2);
    }


    /**
     * Sends one explicit copy of the intent to each receiver the package manager resolves for it,
     * with the component set from the receiver's package and class name. queryBroadcastReceivers
     * lists receivers declared in manifests, so receivers registered only at runtime are not
     * reached. When no receiver matches, nothing is sent.
     */
    private static void sendToReceivers(Context context, Intent intent)
    {
        // rewrite the intent component
        for (ResolveInfo info : context.getPackageManager().queryBroadcastReceivers(intent, 0))
        {
            Intent copy = new Intent(intent);
            ActivityInfo ai = info.activityInfo;
            ComponentName cn = new ComponentName(ai.applicationInfo.packageName, ai.name);
            copy.setComponent(cn);
            context.sendBroadcast(copy);
        }
    }

    /**
     * Stored under KEY_ADS_ENABLED in the settings file and read back by areAdsEnabled, which
     * defaults to true.
     */
    public static void setAdsEnabled(Context context, boolean enabled)
    {
        writeBooleanSetting(context, KEY_ADS_ENABLED, enabled);
    }

    /**
     * Shares a remote item as plain text through the system chooser; local media is skipped
     * without notice. A radio stream shares its media id as it is, while any other item shares a
     * watch URL built from its id.
     */
    public static void shareToApps(Context context, MediaDescriptionCompat item)
    {
        if (item == null || context == null)
        {
            Log.e(TAG, "share2Apps: one or more parameters are null");
            return;
        }

        if (isLocalMedia(item))
            return;

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        String id = isRadioStream(item) ? item.getMediaId() : "https://www.youtube.com/watch?v=" + item.getMediaId();
        sendIntent.putExtra(Intent.EXTRA_TEXT, id);
        sendIntent.setType("text/plain");

        context.startActivity(Intent.createChooser(sendIntent, "Share using"));
    }

    /**
     * Shares the watch URL for the item's id, followed by a newline. When an installed activity
     * for this text intent belongs to a package whose name starts with com.facebook.katana, the
     * intent is pinned to that package. Otherwise a view of the web sharer URL, with the watch URL
     * appended, is opened instead.
     */
    public static void shareToFacebook(Activity activity, MediaDescriptionCompat item)
    {
        if (item == null || activity == null)
        {
            Log.e(TAG, "share2Facebook: one or more parameters are null");
            return;
        }

        String url = "https://www.youtube.com/watch?v=" + item.getMediaId() + "\n";

        Intent facebookIntent = new Intent(Intent.ACTION_SEND);
        facebookIntent.setType("text/plain");
        facebookIntent.putExtra(Intent.EXTRA_TEXT, url);

        PackageManager pm = activity.getPackageManager();
        List<ResolveInfo> activityList = pm.queryIntentActivities(facebookIntent, 0);

        // Open facebook app if possible
        boolean foundFacebookApp = false;
        for (final ResolveInfo app : activityList)
        {
            if ((app.activityInfo.packageName).toLowerCase().startsWith("com.facebook.katana"))
            {
                facebookIntent.setPackage(app.activityInfo.packageName);
                foundFacebookApp = true;
                break;
            }
        }

        if (!foundFacebookApp)
        {
            String sharerUrl = "https://www.facebook.com/sharer/sharer.php?u=" + url;
            facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl));
        }

        activity.startActivity(facebookIntent);
    }


    // communication with the galrivik widget begin

    public static void broadcastTrackInfo(final Context context, final MediaDescriptionCompat item)
    {
        // Posts the work to the main looper, so the broadcast happens later and on the main thread
        // even when the call comes from another thread. A null item is detected only inside the
        // posted task, and there it is only logged. The icon URI travels as a string, or as null
        // when absent.
        if (context == null)
        {
            Log.e(TAG, "updateWidgetInfo: context is null");
            return;
        }

        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable ()
        {
            @Override
            public void run()
            {
                if (item != null)
                {
                    Intent intent = new Intent("com.zenmedor.GalrivikTrackInfo");
                    intent.putExtra("title", item.getTitle());
                    intent.putExtra("itemId", item.getMediaId());
                    intent.putExtra("artist", item.getDescription());
                    intent.putExtra("uri", Objects.toString(item.getIconUri(), null));
                    intent.putExtra("isLocal", isLocalMedia(item));

                    broadcastIntent(context, intent);
                }
                else
                    Log.e(TAG, "updateWidgetInfo: item is null");
            }
        });
    }

    /**
     * Uses the same main-thread posting as broadcastTrackInfo; the state value is mapped to play
     * or pause when the task runs.
     */
    public static void broadcastPlaybackState(final Context context, final int state)
    {
        if (context == null)
        {
            Log.e(TAG, "updateWidgetInfo: context is null");
            return;
        }

        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(() -> sendPlaybackStateBroadcast(state, context));

    }

    /**
     * Package-visible wrapper that sends through sendToReceivers.
     */
    static void broadcastIntent(Context context, Intent intent)
    {
        sendToReceivers(context, intent);
    }

    // communication with the galrivik widget end

    public static void writeBooleanSetting(Context context, String key, boolean value)
    {
        // the key values are stored in PropertiesConfig format
        try
        {
            // Writes go through a freshly built config over the same settings file that the
            // readers use. Any exception is only logged, so callers cannot tell whether the value
            // was stored.
            PropertiesConfig config =
                new PropertiesConfig(getAppDirectory(context,  "") + "suampconfig.xml");

            config.setBoolean(key, value);
        }
        catch (Exception ex)
        {
            Log.e(TAG, "writeBooleanSetting: exception = " + ex.toString());
        }

    }

    /**
     * Places the view one screen height below its layout position, then slides it back to 0 over
     * 700 ms. The decelerate factor of 3 slows the end of the motion more than the default factor
     * of 1. The height comes from the cached getScreenHeight value.
     */
    public static void animateViewIn(Context context, View v)
    {
        v.setTranslationY(getScreenHeight(context));
        v.animate()
            .translationY(0)
            .setInterpolator(new DecelerateInterpolator(3))
            .setDuration(700)
            .start();
    }

    /**
     * Same write pattern as writeBooleanSetting, on the same settings file, with failures only
     * logged.
     */
    public static void writeIntSetting(Context context, String key, int value)
    {
        // the key values are stored in PropertiesConfig format
        try
        {
            PropertiesConfig config =
                new PropertiesConfig(getAppDirectory(context,  "") + "suampconfig.xml");

            config.setInt(key, value);
        }
        catch (Exception ex)
        {
            Log.e(TAG, "writeIntSetting: exception = " + ex.toString());
        }

    }


    /*
        The scriptIntrinsicBlur class is for android >= 17, don't use blur filter if under 17
     */

    public static Bitmap blurBitmap(Context context, Bitmap image, float blurRadius)
    {
        // Returns a blurred copy of image, or null when image is null or when any step throws. On
        // Jelly Bean (API 16) and older, only an unblurred copy is returned. ScriptIntrinsicBlur
        // accepts radii above 0 up to 25, so a value outside that range throws and yields null.
        try
        {
            if (image == null)
            {
                Log.e(TAG, "blurBitmap: input image is null");
                return null;
            }

            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN)
                return Bitmap.createBitmap(image);


            Bitmap outputBitmap = Bitmap.createBitmap(image);

            RenderScript renderScript = RenderScript.create(context);

            Allocation tmpIn = Allocation.createFromBitmap(renderScript, image);
            Allocation tmpOut = Allocation.createFromBitmap(renderScript, outputBitmap);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                // U8_4 selects four 8-bit channels per pixel, which matches ARGB_8888 bitmaps. The
                // blurred result is written to tmpOut and copied back into outputBitmap before the
                // script is destroyed.
                ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
                theIntrinsic.setRadius(blurRadius);
                theIntrinsic.setInput(tmpIn);
                theIntrinsic.forEach(tmpOut);
                tmpOut.copyTo(outputBitmap);
                theIntrinsic.destroy();
            }

            tmpIn.destroy();
            tmpOut.destroy();
            renderScript.destroy();
            return outputBitmap;

        }

        catch (Exception ex)
        {
            return null;
        }
    }


    /**
     * Same write pattern as the other setters, on the same settings file.
     */
    public static void writeStringSetting(Context context, String key, String value)
    {
        // the key values are stored in PropertiesConfig format
        try
        {
            PropertiesConfig config =
                new PropertiesConfig(getAppDirectory(context,  "") + "suampconfig.xml");

            config.setString(key, value);
        }
        catch (Exception ex)
        {
            Log.e(TAG, "writeStringSetting: exception = " + ex.toString());
        }
    }

    /**
     * Decides from the thumbnails_download preference: 0, which is also the default, allows
     * downloads on any internet connection, and 1 allows them only on Wi-Fi. Any other value, for
     * example 2, gives false.
     */
    public static boolean shouldDownloadThumbnails(Context context)
    {
        boolean result = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String val = prefs.getString("thumbnails_download", "0");

        if (val.equals("0")) // always
            result = isNetworkAvailable(context);
        else if (val.equals("1")) // only if connected to wifi
            result = isWifiConnected(context);

        return result;
    }

    /**
     * Decodes the file as RGB_565, which uses two bytes per pixel instead of four and drops
     * transparency. BitmapFactory.decodeFile reports an unreadable file by returning null, and
     * that null is passed on. Only a thrown exception falls back to the cached default art, which
     * is itself null until getDefaultAlbumArt has loaded it with a context.
     */
    public static Bitmap decodeBitmapFromFile(String path)
    {
        try
        {
            BitmapFactory.Options bfo = new BitmapFactory.Options();
            bfo.inPreferredConfig = Bitmap.Config.RGB_565;

            return BitmapFactory.decodeFile(path, bfo);
        }
        catch (Exception ex)
        {
            Log.e(TAG, "decodeBitmapFromFile exception = " + ex.toString());
        }

        return getDefaultAlbumArt(null);
    }


    /**
     * Wraps each description as a playable MediaItem, keeping the order; an empty list gives an
     * empty list.
     */
    public static List<MediaBrowserCompat.MediaItem> toMediaItems(List<MediaDescriptionCompat> playlist)
    {
        ArrayList<MediaBrowserCompat.MediaItem> result = new ArrayList<>();
        for (MediaDescriptionCompat item : playlist)
        {
            result.add(new MediaBrowserCompat.MediaItem(item, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }

        return result;
    }

    /**
     * Plain existence check on a full path; it is true for directories as well as for files.
     */
    public static boolean fileExists(String fullPath)
    {
        File f = new File(fullPath);
        return f.exists();
    }

    /**
     * Formats seconds as mm:ss, or as hh:mm:ss when there is at least one hour, padding each part
     * to two digits. Example: 3725 is 1 hour, 2 minutes and 5 seconds, which gives 01:02:05, while
     * 65 gives 01:05. Hours are not capped, so 360000 seconds gives 100:00:00.
     */
    public static String formatTime(int totalSeconds)
    {
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int seconds = (totalSeconds % 3600) % 60;

        String hoursStr = String.valueOf(hours);
        String minutesStr = String.valueOf(minutes);
        String secondsStr = String.valueOf(seconds);

        hoursStr = ((hours < 10) ? "0" : "") + hoursStr;
        minutesStr = ((minutes < 10) ? "0" : "") + minutesStr;
        secondsStr = ((seconds < 10) ? "0" : "") + secondsStr;

        return ((hours == 0) ? "" : hoursStr + ":") + minutesStr + ":" + secondsStr;
    }

    /**
     * Ads count as enabled until setAdsEnabled stores false, and also when the settings file
     * cannot be read.
     */
    public static boolean areAdsEnabled(Context context)
    {
        return retrieveBooleanSetting(context, KEY_ADS_ENABLED, true);
    }

    /**
     * The path is <app root>/.screenshots/<filename>.jpg. The folder is created if missing, but
     * the file is not.
     */
    public static String getScreenshotPath(Context context, String filename)
    {
        return getAppDirectory(context, ".screenshots") + File.separator + filename + ".jpg";
    }


    /**
     * Crossfade stays on unless the preference has been turned off.
     */
    public static boolean isCrossfadeEnabled(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("notifications_crossfade_enabled", true);
    }

    /**
     * Decodes the default artwork resource once as RGB_565 and keeps it in the static cache. Later
     * calls return the cached bitmap even with a null context. Before the first successful load, a
     * null context or a decoding failure gives null, and the next call tries again.
     */
    public static Bitmap getDefaultAlbumArt(Context context)
    {
        if (defaultAlbumArt != null)
            return defaultAlbumArt;

        if (context == null)
        {
            Log.e(TAG, "getDefaultAlbumArt: null context");
            return null;
        }

        BitmapFactory.Options bfo = new BitmapFactory.Options();
        bfo.inPreferredConfig = Bitmap.Config.RGB_565;

        try
        {
            defaultAlbumArt = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_albumart, bfo);
        }
        catch (Exception ex)
        {
            Log.e(TAG, "getDefaultAlbumArt exception = " + ex.toString());
            defaultAlbumArt = null;
        }

        return defaultAlbumArt;
    }


    /**
     * Defaults to true when the preference has never been saved.
     */
    public static boolean isDynamicBackground(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("dynamic_background_value_bool", true);
    }

    /**
     * Root folder for all app files. From Android 10 (Q) on, it is the app's internal cache
     * directory. Older versions use a folder on external storage named after the app label. A null
     * context gives an empty string.
     */
    public static String getExternalStorageAppRootDir(Context context)
    {
        if (context == null)
        {
            Log.e(TAG, "getExternalStorageAppRootDir : context is null");
            return "";
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            return context.getCacheDir().getAbsolutePath();

        return Environment.getExternalStorageDirectory() + File.separator +
                context.getString(
                        context.getApplicationInfo().labelRes);
    }

    /**
     * Builds <root>/<innerFolder> and creates the folders when missing, without checking whether
     * mkdirs succeeded. With an empty innerFolder the result ends in a separator, which is why
     * callers append file names such as suampconfig.xml directly. Example: innerFolder data gives
     * <root>/data.
     */
    public static String getAppDirectory(Context context, String innerFolder)
    {
        String path = GalrivikUtils.getExternalStorageAppRootDir(context) + File.separator + innerFolder;

        File dir = new File(path);

        if (!dir.exists())
            dir.mkdirs();

        return path;
    }


    /**
     * Gives 0 ms when fading is off. Otherwise fade_list maps 0 to 500, 1 to 1000, 2 (the default)
     * to 1500 and 3 to 2000 ms, and any other value keeps 1000.
     */
    public static int getFadeDuration(Context context)
    {
        if (!isFadeEnabled(context))
            return 0;

        int result = 1000;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String s = prefs.getString("fade_list", "2");

        if (s.equals("0"))
            result = 500;
        else if (s.equals("1"))
            result = 1000;
        else if (s.equals("2"))
            result = 1500;
        else if (s.equals("3"))
            result = 2000;

        return result;
    }

    /**
     * Fading stays on unless the preference has been turned off; getFadeDuration checks this
     * before reading the length.
     */
    public static boolean isFadeEnabled(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("notifications_fade_enabled", true);
    }

    /**
     * Returns the text after the last dot, or the whole path when there is no dot, since
     * lastIndexOf gives -1 and substring(0) keeps everything. Example: song.mp3 gives mp3. The
     * last dot may sit in a folder name, so /a.b/file gives b/file. A null path throws inside the
     * try and gives an empty string.
     */
    public static String getFileExtension(String path)
    {
        try
        {
            return path.substring(path.lastIndexOf(".") + 1);
        }
        catch (Exception ex)
        {
            return "";
        }
    }


    /**
     * Returns the duration text stored by parseVideoItem. A null item, null extras or a missing
     * key gives null.
     */
    public static String getDurationTag(MediaDescriptionCompat item)
    {
        if (item == null)
            return null;

        String result = null;
        Bundle b = item.getExtras();

        if (b != null)
        {
            if (b.containsKey("GALRIVIK_MEDIA_DURATION_TAG"))
                result = b.getString("GALRIVIK_MEDIA_DURATION_TAG");
        }

        return result;
    }


    /**
     * Opens the content URI read-only, decodes it at full size and closes the descriptor. A failed
     * open, a failed decode or a null bitmap falls back to the default album art.
     */
    public static Bitmap getAlbumArt(Context context, Uri uri)
    {
        Bitmap result = null;

        try
        {
            BitmapFactory.Options bfo = new BitmapFactory.Options();
            ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
            if (parcelFileDescriptor != null)
            {
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                result = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, bfo);
                parcelFileDescriptor.close();
            }
        }

        catch (Exception ex)
        {
            Log.e(TAG, "getAlbumart: exception = " + ex.toString());
        }

        return result != null ? result : getDefaultAlbumArt(context);
    }

    /**
     * Uses the same layout as hasDataFile; the data folder is created if it is missing.
     */
    public static String getDataFilePath(Context context, String filename)
    {
        return getAppDirectory(context, "data") + File.separator + filename + ".data";
    }

    /**
     * Returns the system's active network info, which is null when no network is active.
     */
    public static NetworkInfo getActiveNetworkInfo(Context context)
    {
        ConnectivityManager connectivityManager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        return connectivityManager.getActiveNetworkInfo();
    }


    /**
     * Loads the page with jsoup using a desktop browser user agent and returns the content of the
     * og:title meta tag; jsoup's attr gives the value from the first matching element that has it.
     * Network and HTTP errors propagate to the caller as IOException.
     */
    public static String fetchPageTitle(String url) throws IOException
    {
        String agent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:77.0) Gecko/20100101 Firefox/77.0";
        Document doc = org.jsoup.Jsoup.connect(url).userAgent(agent).get();
        org.jsoup.select.Elements ogTitle = doc.select("meta[property=og:title]");

        if (ogTitle != null)
            return ogTitle.attr("content");

        return doc.title();
    }



    /**
     * Measures the default display height in pixels on the first call and caches it. Later calls
     * return the cached value, so rotation or display changes are not picked up.
     */
    public static int getScreenHeight(Context context)
    {
        if (screenHeight == 0)
        {
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            screenHeight = size.y;
        }

        return screenHeight;
    }

    /**
     * Resolves a color attribute against the application theme from the manifest, using a package
     * context for this app's own package. defaultColor is used when the theme lacks the attribute.
     * If the package lookup fails, the result stays 0.
     */
    public static int getThemeColor(Context context, int attrColor, int defaultColor)
    {
        int result = 0;
        Context ownContext;
        Resources.Theme ownTheme;

        String pack = context.getPackageName();

        try
        {
            ownContext = context.createPackageContext(pack, 0);

            PackageManager manager = context.getPackageManager();
            ApplicationInfo app = manager.getApplicationInfo(pack, 0);

            ownContext.setTheme(app.theme);
            ownTheme = ownContext.getTheme();

            TypedArray arr = ownTheme.obtainStyledAttributes(new int[]{attrColor});
            result = arr.getColor(0, defaultColor);
            arr.recycle();

        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }


        return result;
    }

}
