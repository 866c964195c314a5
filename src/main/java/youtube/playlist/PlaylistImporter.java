/*
 * Lets the user pick one of their account playlists and import it into the player client. The
 * constructor applies the account saved in settings. startLoading then runs a task that shows a
 * spinner while loading, and afterwards either reports why nothing was loaded or offers a
 * single-choice dialog of playlist titles. Confirming the dialog starts a PlaylistFetchTask with
 * the chosen playlist's id and title and passes on the importer's listener.
 */
package youtube.playlist;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import app.playerclient.PlayerClient;
import app.galrivik.media.GoogleAccount;
import app.galrivik.media.GalrivikUtils;
import app.galrivik.media.ToastHelper;

import com.zenmedor.galrivik.R;

import java.util.ArrayList;

/**
 * Import playlists from your Google Account
 */
public class PlaylistImporter {
    public class PlaylistItem {
        private String title;
        private String id;

        public String getTitle() {
            return title;
        }
        public String getId() {
            return id;
        }
    }

    private GoogleAccount accountManager = null;
    private Context context = null;
    private PlayerClient playerClient = null;
    private PlaylistFetchTask.FetchListener listener;

    public PlaylistImporter(PlayerClient client, Context activity, PlaylistFetchTask.FetchListener listener) {
        this.listener = listener;
        playerClient = client;
        context  = activity;
        accountManager = GoogleAccount.getInstance(context);
        // The empty default means no account when none has been saved; the load task clears this
        // setting again when it gets no list.
        String selectedAccount = GalrivikUtils.retrieveStringSetting(context, "KEY_GOOGLE_ACCOUNT_VALUE", "");
        accountManager.setAccount(selectedAccount);
    }

    public void startLoading() {
        AccountLoadTask accLoader = new AccountLoadTask(context);
        accLoader.execute();
    }

    /**
     * Each startLoading call creates a new task, so the spinner and the chosen row belong to that
     * one load.
     */
    private class AccountLoadTask extends AsyncTask<String, Void, ArrayList<PlaylistItem>>
    {
        private Context context = null;
        /**
         * Index of the checked row, kept in step with the dialog by selectIndex and read by
         * importSelected.
         */
        private int selectedIndex = 0;
        /**
         * Chooses the message shown when no list arrives: 0 and 2 prompt the user to select an
         * account, and any other value is shown as a numbered failure.
         */
        private int errorCode = 0;
        private ProgressDialog progressDialog = null;

        AccountLoadTask(Context ctx)
        {
            context = ctx;
        }

        @Override
        protected ArrayList<PlaylistItem> doInBackground(String... strings) {
            return null;
        }

        @Override
        protected void onPostExecute(final ArrayList<PlaylistItem> values) {
            // The spinner from onPreExecute is closed first, whatever the outcome.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (values == null) {
                // Forgetting the saved account makes the next importer start with none selected.
                GalrivikUtils.writeStringSetting(context, "KEY_GOOGLE_ACCOUNT_VALUE", "");
                String text;
                switch (errorCode)
                {
                    case 2:
                    case 0:
                        ToastHelper.fromResource(context, R.string.select_youtube_account, Toast.LENGTH_LONG).show();
                        break;
                    default:
                        text = context.getString(R.string.import_operation_failed_text, String.valueOf(errorCode));
                        ToastHelper.fromText(context, text, Toast.LENGTH_LONG).show();
                        break;
                }
                return;
            }
            // Titles keep the same order as values, so a dialog row index also indexes the
            // playlist list.
            final String[] playlistValues = new String[values.size()];
            if (playlistValues.length == 0) {
                ToastHelper.fromText(context, "No playlists found on selected account", Toast.LENGTH_LONG).show();
                return;
            }
            for (int i = 0; i < values.size(); i++)
            {
                playlistValues[i] = values.get(i).getTitle();
            }

            // setup the alert builder
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
            builder.setTitle(R.string.choose_playlist_to_import_text);
            // Reset to 0 to match the row checked by default, so confirming without touching the
            // list imports the first playlist.
            selectedIndex = 0;
            builder.setSingleChoiceItems(playlistValues, 0, (dialog, which) -> selectIndex(dialog, which));
            builder.setPositiveButton(R.string.import_text, (dialog, which) -> importSelected(values, playlistValues, dialog, which));
            builder.setNegativeButton(R.string.cancel_text,(dialog, which) -> dismissDialog(dialog, which));
            // create and show the alert dialog
            final Dialog alert = builder.create();
            try {
                alert.show();
            } catch (Exception ignored){}
        }

        private void selectIndex(DialogInterface dialog, int which) {
            selectedIndex = which;
        }

        private void importSelected(ArrayList<PlaylistItem> values, final String[] playlistValues, DialogInterface dialog,int which) {
            // Example: with three playlists and the second row tapped, selectedIndex is 1, so both
            // the id and the title come from entry 1.
            String selectedPlaylist = values.get(selectedIndex).getId();
            PlaylistFetchTask task = new PlaylistFetchTask(
                    playerClient,
                    context,
                    selectedPlaylist,
                    playlistValues[selectedIndex],
                    listener,
                    true);
            // The fetch task is started before the dialog closes; its listener gets the start and
            // finish events.
            task.execute();
            dialog.dismiss();
        }

        private static void dismissDialog(DialogInterface dialog,int which) {
            dialog.dismiss();
        }

        @Override
        protected void onPreExecute()
        {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("Loading. Please wait...");
            progressDialog.setIndeterminate(true);
            // Touches outside the spinner do not close it.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }
}
