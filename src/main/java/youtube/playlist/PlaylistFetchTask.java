/*
 * Creates a playlist with the given name on the player client as soon as the task is constructed.
 * The task then runs as an AsyncTask that tells the listener when it starts and when it finishes.
 */
package youtube.playlist;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.playerclient.PlayerClient;

public class PlaylistFetchTask extends AsyncTask<Void, Void, String> {

    private String playlistId = "";
    private String playlistTitle;
    private PlayerClient playerClient = null;
    private PlaylistFetchTask.FetchListener listener = null;
    private static final Long DELAY = 50L;
    private boolean autoSelect = false;

    public interface FetchListener {
        void onStart();
        void onFinished(String playlistTitle);
    }

    public PlaylistFetchTask(PlayerClient client, Context ctx, String youTubeId, String playlistName, PlaylistFetchTask.FetchListener listener, boolean autoselect) {
        autoSelect = autoselect;
        playerClient = client;
        playlistId = youTubeId;
        this.listener = listener;
        Log.d("Galrivik_GetPLTask", "Playlist id = " + playlistId);
        // The playlist is created on the constructing thread, before execute is ever called.
        playerClient.createPlaylist(playlistName);
        playlistTitle = playlistName;
    }

    @Override
    protected String doInBackground(Void... params) {
        return "OK";
    }

    @Override
    protected void onPostExecute(String result) {
        if (listener != null) {
            // A null result reports null instead of the title, letting the listener tell failure
            // from success.
            listener.onFinished(result == null ? null : playlistTitle);
        }
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) {
            listener.onStart();
        }
    }
}
