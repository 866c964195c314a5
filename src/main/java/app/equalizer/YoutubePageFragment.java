/*
 * Runs a media-browsing page. It has tabs for recommendations, playlists, trending, history and
 * queue, and a bottom player bar with seek progress and artwork. Switching lists goes through
 * updateMediaItems: it maps the id to requestType, shows the loading layout and opens a fresh
 * MediaBrowserCompat to the service; the subscription callback then fills the adapter and calls
 * onSearchEnded. requestType and currentMediaId are shared state, read by the back press, the
 * per-item menu routing, the toolbar and the refresh when the page returns to top. PageHandle
 * callbacks drive the bottom bar, while a Timer polls the playback position every 500 ms and posts
 * updates to the UI thread.
 */
package app.equalizer;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.zenmedor.galrivik.R;
import com.zenmedor.galrivik.GalrivikMainActivity;
import com.zenmedor.galrivik.GalrivikSearchActivity;
import com.zenmedor.galrivik.service.GalrivikService;

import app.galrivik.media.AlbumArtRetriever;
import app.galrivik.media.PopupMenuBuilder;
import app.galrivik.media.GalrivikUtils;
import app.galrivik.media.ToastHelper;
import listener.PageHandle;
import app.ui.common.PlaybackListener;
import app.ui.common.RecyclerClickListener;
import app.ui.common.RecyclerItemTouchListener;
import app.ui.tabs.TabItem;
import app.ui.tabs.TabsAdapter;
import app.ui.ytpage.YouTubePageAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements PageHandle so the host can deliver playback and playlist events here
 * (getClientCallback returns this), and YouTubePageAdapter.ItemClickListener so a row's more
 * button reaches onMoreClick.
 */
public class YoutubePageFragment extends BaseFragment implements PageHandle,YouTubePageAdapter.ItemClickListener {

    private static final String    TAG = YoutubePageFragment.class.getName();
    private RelativeLayout loadingScreen;
    private RelativeLayout bottomLayout;
    private LinearLayout   controlLayout;
    private ImageView      logoImage;

    private RelativeLayout loadingLayout;
    private RelativeLayout listHolderLayout;
    private RelativeLayout listLayout;
    private PlaybackListener listener;
    private SeekBar seekBar;
    private MediaBrowserCompat mediaBrowser ;
    /**
     * Kind of list requested, written only in updateMediaItems: 0 recommendations, 1 root
     * playlists (null id), 2 history or any other named id, 3 queue, 4 trending. It is read from
     * browser callbacks as well as from click handlers.
     */
    private final AtomicInteger requestType = new AtomicInteger(0);
    /**
     * Id to return to on back from the root playlists view. The tab methods save currentMediaId
     * here before switching.
     */
    private String previousMediaId ;
    /**
     * Id the browser subscribes to. It is persisted under KEY_NEW_CURRENT_PLAYLIST and read by
     * updateToolbar to choose the title.
     */
    private String currentMediaId;
    private RecyclerView recyclerView             = null;
    private YouTubePageAdapter adapter                  = null;
    private RelativeLayout      noMediaHolder             = null;
    /**
     * Row picked in the move-to-playlist dialog. moveToPlaylist resets it to 0 each time the
     * dialog opens, and movePlaylistItem reads it when the move button is pressed.
     */
    private int                 selectedIndex             = 0;
    /**
     * Every place that starts or restarts polling cancels the existing timer first, so at most one
     * ProgressTimerTask is scheduled at a time.
     */
    private Timer               progressTimer = null;

    /**
     * Receives the children of the subscribed id. The second adapter flag tells whether the root
     * playlists view is active, and the last argument is the playing item's id, or an empty string
     * when nothing is current. onSearchEnded runs after both a successful load and an error, so
     * the loading layout is hidden after either reply.
     */
    private final MediaBrowserCompat.SubscriptionCallback mediaBrowserCallback = new MediaBrowserCompat.SubscriptionCallback() {
        @Override
        public void onChildrenLoaded(@NonNull String parentId, List<MediaBrowserCompat.MediaItem> children) {
            if(adapter!= null){
                MediaDescriptionCompat descriptionCompat = getCurrentMedia();
                String mediaId = "";
                if(descriptionCompat != null){
                    mediaId = descriptionCompat.getMediaId();
                }
                adapter.setBrowserItems(children, requestType.get() == 1,true, mediaId);
            }
            onSearchEnded();
        }

        @Override
        public void onError(@NonNull String parentId) {
            onSearchEnded();
        }
    };

    /**
     * On connect it falls back to the browser root when no id is set and subscribes. Only after
     * subscribing does it check the session token, throwing if the service supplied none.
     */
    private final MediaBrowserCompat.ConnectionCallback connectionCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            Log.d("Galrivik_YTBPage", "onConnected: session token " + mediaBrowser.getSessionToken());
            if(currentMediaId == null) {
                // currentMediaId is assigned before connect in updateMediaItems; this branch only
                // applies when it is still null at connect time.
                currentMediaId = mediaBrowser.getRoot();
            }

            mediaBrowser.subscribe(currentMediaId, mediaBrowserCallback);
            if (mediaBrowser.getSessionToken() == null) {
                throw new IllegalArgumentException("No Session token");
            }
        }

        @Override
        public void onConnectionFailed() {
            Log.d("Galrivik_YTBPage", "onConnectionFailed");
        }

        @Override
        public void onConnectionSuspended() {
            Log.d("Galrivik_YTBPage", "onConnectionSuspended");
        }

    };

    /**
     * Fills the bottom bar for media: title, description, play or pause icon and seek bar range,
     * then restarts polling. It logs and returns early when media or playerClient is null. The old
     * timer is cancelled before the range changes, and the new one starts only once the new
     * maximum is set.
     */
    private void setupMediaInfo(MediaDescriptionCompat media) {
        if(media == null){
            Log.e("Galrivik_YTBPage","setupMediaInfo: media is null");
            return;
        }
        if(playerClient == null){
            Log.e("Galrivik_YTBPage","setupMediaInfo: service is null");
            return;
        }

        Log.d("Galrivik_YTBPage", "setupMediaInfo");
        if(progressTimer != null){
            progressTimer.cancel();
            progressTimer = null;
        }
        TextView songNameLabel = findView(R.id.textSongName);
        songNameLabel.setText(media.getTitle());
        // Selection is what lets a TextView with marquee ellipsizing scroll a long title.
        songNameLabel.setSelected(true);
        ((TextView)findView(R.id.textArtistName)).setText(media.getDescription());
        ImageView playBtn = findView(R.id.playBtn);
        // Player state 1 shows the pause icon, the same mapping onPlayerStateChanged uses; any
        // other state shows play.
        playBtn.setImageResource(getPlayerState() == 1? R.drawable.pause : R.drawable.play);

        int songDuration = getSongDuration();
        // a duration of -1 means it is not known yet
        seekBar.setIndeterminate(songDuration == -1);
        seekBar.setMax(songDuration);
        if(adapter != null){
            // The adapter highlights getCurrentMedia() rather than the media argument. The two can
            // differ when this is called from onPlayMedia.
            adapter.setCurrentItem(getCurrentMedia());
        }
        startProgressTimer();
    }

    /**
     * Swaps the loading layout for the list holder and slides the list in only when showAnimation
     * is true. It leaves noMediaHolder alone. It synchronizes on the fragment, the same lock
     * showPlaylists takes.
     */
    private void showMediaPlaylists(boolean showAnimation) {

        synchronized (this){
            if(playerClient == null){
                Log.e("Galrivik_YTBPage","showMediaPlaylists: service is null");
                return;
            }
            loadingLayout.setVisibility(View.GONE);
            listHolderLayout.setVisibility(View.VISIBLE);

            if(showAnimation){
                showListWithAnimation();
            }
        }
    }

    /**
     * Shared target of the logo and song-info taps.
     */
    private void openNowPlaying() {

        if(playerClient == null){
            Log.e("Galrivik_YTBPage","service is null");
            return;
        }

        // It opens only when the player exists and the holder is visible. NowPlayingFragment
        // is pushed only if it is not already on the stack.
        if(!playerClient.isSongCreated() || !isHolderVisible()){
            Log.e("Galrivik_YTBPage","player is not created");
            return;
        }

        if(!hasFragment(NowPlayingFragment.TAG)){
            pushFragment(new NowPlayingFragment());
        }
    }

    /**
     * Only animates the list. onSearchEnded, its caller, has already set the visibility of the
     * list holder.
     */
    private void showPlaylists() {
        synchronized (this){
            if(playerClient == null){
                Log.e("Galrivik_YTBPage","showPlaylists: service is null");
                return;
            }
            showListWithAnimation();
        }
    }

    private void showToast(@StringRes int resource) {
        ToastHelper.fromResource(hostActivity, resource,Toast.LENGTH_SHORT).show();
    }

    private void showToastMessage(String msg) {
        ToastHelper.fromText(hostActivity, msg,Toast.LENGTH_SHORT).show();
    }

    /**
     * Called at the end of setupMediaInfo; onStartLoading and onDetach cancel without restarting.
     */
    private void startProgressTimer() {
        if(progressTimer != null){
            progressTimer.cancel();
            progressTimer= null;
        }
        progressTimer = new Timer();
        // First tick runs at once, then every 500 ms until cancelled in setupMediaInfo,
        // onStartLoading or onDetach.
        progressTimer.schedule(new ProgressTimerTask(),
                0, 500);
    }

    private void showListWithAnimation() {
        Animation animation = AnimationUtils.loadAnimation(getHostActivity(),
                R.anim.anim_slide_in_left);
        listLayout.startAnimation(animation);
    }


    /**
     * java.util.Timer runs this on its own background thread, so the seek bar is touched only
     * inside the block posted with runOnUiThread. playerClient is checked inside that block, at
     * the moment the update actually runs.
     */
    private class ProgressTimerTask extends TimerTask {
        @Override
        public void run() {

            runOnUiThread(() -> {
                if(playerClient == null){
                    Log.e("Galrivik_YTBPage","Service is null");
                    return;
                }
                seekBar.setProgress(getSongPosition());
                seekBar.setSecondaryProgress(getSongDownloadProgress());
            });
        }
    }

    /**
     * Full menu for an item of a user playlist. The add order fixes the indices onItemMenuAction
     * switches on: 0 play, 1 delete, 2 move, 3 social share, 4 related search, 5 add to queue, 6
     * share to apps.
     */
    private void showMediaItemPopup(final MediaDescriptionCompat videoItem, View view) {

        if(playerClient == null){
            Log.e("Galrivik_YTBPage","createMediaItemPopup: service is null");
            return;
        }
        if(videoItem == null){
            Log.e("Galrivik_YTBPage","onPopupMenu : videoItem is null");
            return;
        }
        final PopupMenuBuilder
                menu= new PopupMenuBuilder(getHostActivity());
        menu.addItem(R.string.play_text, R.drawable.apollo_holo_dark_play);
        menu.addItem(R.string.delete_from_playlist_text, R.drawable.vector_ic_trash);
        // More than three playlists are needed for moving. For example, with exactly 3 the move
        // entry is not offered, and with 4 it is offered only if the other two conditions hold.
        boolean hasEnoughPlaylists = playerClient.getPlaylistsSize() > 3;
        String currentPlaylist = playerClient.getCurrentPlaylistName();
        // moving is offered only for user playlists
        menu.addOptionalItem(R.string.move_to_playlist_text, R.drawable.vector_ic_move,
                !currentPlaylist.equals(getHostActivity().getString(R.string.recommended_text))
                && !currentPlaylist.equals(getHostActivity().getString(R.string.all_media_files_text))
                && hasEnoughPlaylists);
        menu.addItem(R.string.share_to_facebook_text,R.drawable.vector_ic_share);
        menu.addItem(R.string.search_related_videos_text,R.drawable.vector_ic_search_blue);
        menu.addItem(R.string.add_to_queue_list_text, R.drawable.vector_ic_queue_music);
        menu.addItem(R.string.share_text,R.drawable.vector_ic_share);
        // toString is called on both title and description, so the item must carry both here.
        menu.setTitle(videoItem.getTitle().toString());
        menu.setSubtitle(videoItem.getDescription().toString());

        menu.build();
        menu.setOnItemSelectedListener(which -> onItemMenuAction(videoItem, which));
        menu.show();
    }

    /**
     * Dispatches the popup choice by index, in the order the items were added in
     * showMediaItemPopup. Case 0 hands the item to the host's PlaybackListener to play.
     */
    private void onItemMenuAction(MediaDescriptionCompat videoItem, int which) {
        switch (which) {
            case 0:
                if (listener != null)
                    listener.onMediaSelected(videoItem);
                break;
            case 1: {
                // Removes the item from the client's current playlist first. It then deletes the
                // item's cached file, named after the media id: id "abc" maps to <app data
                // dir>/abc.data. Finally it drops the row from the adapter.
                playerClient.removeItemFromCurrentPlaylist(videoItem);
                String mediaId = videoItem.getMediaId();
                File mediaFile = new File(GalrivikUtils.getAppDirectory(getHostActivity(), "data")+ File.separator+mediaId+".data");
                if(mediaFile.exists()){
                    mediaFile.delete();
                }
                adapter.removeItem(videoItem);
                if(recyclerView != null){
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    int firstItemPosition = layoutManager.findFirstVisibleItemPosition();
                    int lastItemPosition = layoutManager.findLastVisibleItemPosition();
                    // Calls notifyItemChanged for each position from the first visible up to but not
                    // including the last visible one. With first at 2 and last at 6, positions 2 to 5 are passed.
                    for(int i = firstItemPosition; i< lastItemPosition; i++){
                        adapter.notifyItemChanged(i);
                    }
                }
                // The empty placeholder follows the new count. showMediaPlaylists(false) then
                // shows the list holder again without the slide animation.
                boolean listisEmpty = (adapter.getItemCount() == 0);
                noMediaHolder.setVisibility(listisEmpty? View.VISIBLE: View.GONE);
                showMediaPlaylists(false);
                break;
            }
            case 2: {
                moveToPlaylist(videoItem);
                break;
            }
            case 3:
                GalrivikUtils.shareToFacebook(getHostActivity(), videoItem);
                break;
            case 4:{
                // Opens the search activity in video mode with the item's title and id as the
                // related query. Its result comes back to the host activity under REQUEST_SEARCH.
                Intent relatedIntent = new Intent(getHostActivity(), GalrivikSearchActivity.class);
                relatedIntent.putExtra("KEY_VIDEOS_SEARCH", true);
                relatedIntent.putExtra("KEY_RELATED_SEARCH", videoItem.getTitle());
                relatedIntent.putExtra("KEY_RELATED_SEARCH_ID", videoItem.getMediaId());
                getHostActivity().startActivityForResult(relatedIntent,GalrivikMainActivity.REQUEST_SEARCH);
                break;
            }
            case 5: {
                if (playerClient == null) {
                    Log.e("Galrivik_YTBPage", "add_to_queue_list: service is null");
                    return;
                }
                playerClient.addMedia2Queue(videoItem);
                break;
            }
            case 6:
                GalrivikUtils.shareToApps(getHostActivity(), videoItem);
                break;
            default:
                break;
        }
    }

    /**
     * Menu without delete or move. onRecommendedMenuAction reads its indices: 0 play, 1 social
     * share, 2 related search, 3 add to queue, 4 share to apps.
     */
    private void showRecommendedItemPopup(final MediaDescriptionCompat videoItem, View view) {

        if(playerClient == null){
            Log.e("Galrivik_YTBPage","createMediaItemPopup: service is null");
            return;
        }
        if(videoItem == null){
            Log.e("Galrivik_YTBPage","onPopupMenu : videoItem is null");
            return;
        }
        final PopupMenuBuilder
                menu= new PopupMenuBuilder(getHostActivity());
        menu.addItem(R.string.play_text, R.drawable.apollo_holo_dark_play);
        menu.addItem(R.string.share_to_facebook_text,R.drawable.vector_ic_share);
        menu.addItem(R.string.search_related_videos_text,R.drawable.vector_ic_search_blue);
        menu.addItem(R.string.add_to_queue_list_text, R.drawable.vector_ic_queue_music);
        menu.addItem(R.string.share_text,R.drawable.vector_ic_share);
        menu.setTitle(videoItem.getTitle().toString());
        menu.setSubtitle(videoItem.getDescription().toString());
        menu.build();
        menu.setOnItemSelectedListener(which -> onRecommendedMenuAction(videoItem, which));
        menu.show();
    }

    /**
     * Same actions as the matching entries of onItemMenuAction, shifted to this menu's shorter
     * index list.
     */
    private void onRecommendedMenuAction(MediaDescriptionCompat videoItem,
                                         int which) {
        switch (which) {
            case 0:
                if (listener != null)
                    listener.onMediaSelected(videoItem);
                break;
            case 1:
                GalrivikUtils.shareToFacebook(getHostActivity(), videoItem);
                break;
            case 2:{
                Intent relatedIntent = new Intent(getHostActivity(), GalrivikSearchActivity.class);
                relatedIntent.putExtra("KEY_VIDEOS_SEARCH", true);
                relatedIntent.putExtra("KEY_RELATED_SEARCH", videoItem.getTitle());
                relatedIntent.putExtra("KEY_RELATED_SEARCH_ID", videoItem.getMediaId());
                getHostActivity().startActivityForResult(relatedIntent,GalrivikMainActivity.REQUEST_SEARCH);
                break;
            }
            case 3: {
                if (playerClient == null) {
                    Log.e("Galrivik_YTBPage", "add_to_queue_list: service is null");
                    return;
                }
                playerClient.addMedia2Queue(videoItem);
                break;
            }
            case 4:
                    GalrivikUtils.shareToApps(getHostActivity(), videoItem);
                break;

            default:
                break;
        }
    }

    /**
     * Dialog with an empty text field. OK passes the field to createPlaylist, which reads the name
     * only at that moment; Cancel cancels the dialog.
     */
    public void showCreatePlaylistDialog() {
        final AlertDialog.Builder
                dialog = new AlertDialog.Builder(hostActivity);
        dialog.setTitle(R.string.create_new_playlist_text);
        final EditText editText = new EditText(hostActivity);
        editText.setText("");
        dialog.setView(editText);
        dialog.setPositiveButton(R.string.ok_text,
                (dialogInterface, which) -> createPlaylist(editText,dialogInterface,which));
        dialog.setNegativeButton(R.string.cancel_text,
                (dialogInterface, which) -> cancelDialog(dialogInterface,which));

        dialog.create().show();
    }

    /**
     * Reads the result code of playerClient.createPlaylist: -1 is an invalid name and 0 a name
     * that already exists. Any other value is success and gets a toast with the name. playerClient
     * must be non-null, since it is not checked here.
     */
    private void createPlaylist(EditText editText, DialogInterface dialog, int which) {
        String playlistName = editText.getEditableText().toString();
        int result = playerClient.createPlaylist(playlistName);
        if (result == -1) {
            showToast(R.string.invalid_playlist_name);
        } else if (result == 0) {
            showToast(R.string.playlist_already_available);
        } else {
            showToastMessage("Playlist: " + playlistName + " has been created.");
        }
    }

    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Menu for a playlist row in the root view: 0 rename, 1 delete. The null check on playerClient
     * happens later, in onPlaylistPopupAction.
     */
    private void showPlaylistItemPopup(MediaDescriptionCompat videoItem, View view) {
        if(videoItem == null){
            Log.e("Galrivik_YTBPage","createPlaylistPopup : videoItem is null");
            return;
        }
        final PopupMenuBuilder
                menu= new PopupMenuBuilder(getHostActivity());
        menu.addItem(R.string.rename_text,R.drawable.vector_ic_edit);
        menu.addItem(R.string.delete_text,R.drawable.vector_ic_trash);
        menu.setTitle(videoItem.getTitle().toString());
        menu.setSubtitle("");
        menu.build();
        menu.setOnItemSelectedListener(which -> onPlaylistPopupAction(videoItem, which));
        menu.show();
    }

    private void onPlaylistPopupAction(MediaDescriptionCompat videoItem, int which) {
        if(playerClient== null){
            Log.e("Galrivik_YTBPage", "playlistPopup: mService is null");
            return;
        }
        switch(which) {
            case 0:
                renamePlaylist(videoItem);
                break;
            case 1:
                confirmDeletePlaylist(videoItem);
                break;
            default:
                break;
        }
    }

    /**
     * Asks before deleting, with a message of the form "<sure text> '<title>' ? <undone text>".
     * The adapter is not changed here; onPlaylistDeleted removes the row.
     */
    private void confirmDeletePlaylist(MediaDescriptionCompat videoItem) {
        if(playerClient == null){
            Log.e("Galrivik_YTBPage","deletePlaylist: mService is null");
            return;
        }
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getHostActivity());
        alertDialog.setTitle(R.string.confirm_playlist_delete);
        alertDialog.setMessage(getString(R.string.sure_to_delete_text) + " '" + videoItem.getTitle() + "' ? " +
                getString(R.string.undone_text));
        alertDialog.setPositiveButton(R.string.delete_text,
                (dialog, which) -> deletePlaylistConfirmed(videoItem,dialog,which));
        alertDialog.setNegativeButton(R.string.cancel_text,
                (dialog, which) -> dismissDialog(dialog,which));
        alertDialog.create().show();
    }

    /**
     * Only deletes through the client and dismisses. The list itself is updated through the
     * onPlaylistDeleted callback.
     */
    private void deletePlaylistConfirmed(MediaDescriptionCompat videoItem, DialogInterface dialog, int which) {
        playerClient.deletePlaylist(videoItem);
        dialog.dismiss();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Menu for queue rows, matched by index in onQueuePopupAction: 0 play, 1 social share, 2
     * related search, 3 remove, 4 share to apps.
     */
    private void showQueueItemPopup(final MediaDescriptionCompat videoItem, View view) {
        if(playerClient == null){
            Log.e("Galrivik_YTBPage","createQueueItemsPopopup: service is null");
            return;
        }

        if(videoItem == null){
            Log.e("Galrivik_YTBPage","createQueueItemsPopopup : videoItem is null");
            return;
        }
        final PopupMenuBuilder
                menu= new PopupMenuBuilder(getHostActivity());
        menu.addItem(R.string.play_text, R.drawable.apollo_holo_dark_play);
        menu.addItem(R.string.share_to_facebook_text,R.drawable.vector_ic_share);
        menu.addItem(R.string.search_related_videos_text,R.drawable.vector_ic_search_blue);
        menu.addItem(R.string.delete_from_playlist_text, R.drawable.vector_ic_trash);
        menu.addItem(R.string.share_text,R.drawable.vector_ic_share);
        menu.setTitle(videoItem.getTitle().toString());
        menu.setSubtitle(videoItem.getDescription().toString());

        menu.build();
        menu.setOnItemSelectedListener(which -> onQueuePopupAction(videoItem, which));
        menu.show();
    }

    private void onQueuePopupAction(MediaDescriptionCompat videoItem,
                                    int which) {
        switch (which) {
            case 0:
                if (listener != null)
                    listener.onMediaSelected(videoItem);
                break;
            case 1:
                GalrivikUtils.shareToFacebook(getHostActivity(), videoItem);
                break;
            case 2:{
                Intent relatedIntent = new Intent(getHostActivity(), GalrivikSearchActivity.class);
                relatedIntent.putExtra("KEY_VIDEOS_SEARCH", true);
                relatedIntent.putExtra("KEY_RELATED_SEARCH", videoItem.getTitle());
                relatedIntent.putExtra("KEY_RELATED_SEARCH_ID", videoItem.getMediaId());
                getHostActivity().startActivityForResult(relatedIntent,GalrivikMainActivity.REQUEST_SEARCH);
                break;
            }
            case 3: {
                // Same removal steps as case 1 of onItemMenuAction: remove through the client,
                // delete the cached <mediaId>.data file, drop the row, rebind visible rows and
                // update the placeholder.
                playerClient.removeItemFromCurrentPlaylist(videoItem);
                String mediaId = videoItem.getMediaId();
                File mediaFile = new File(GalrivikUtils.getAppDirectory(getHostActivity(), "data")+File.separator+mediaId+".data");
                if(mediaFile.exists()){
                    mediaFile.delete();
                }
                adapter.removeItem(videoItem);
                if(recyclerView != null){
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    int firstItemPosition = layoutManager.findFirstVisibleItemPosition();
                    int lastItemPosition = layoutManager.findLastVisibleItemPosition();
                    for(int i = firstItemPosition; i< lastItemPosition; i++){
                        adapter.notifyItemChanged(i);
                    }
                }
                boolean listisEmpty = (adapter.getItemCount() == 0);
                noMediaHolder.setVisibility(listisEmpty? View.VISIBLE: View.GONE);
                showMediaPlaylists(false);
                break;
            }
            case 4:
                    GalrivikUtils.shareToApps(getHostActivity(), videoItem);
                break;

            default:
                break;
        }
    }

    /**
     * The order of the tab list sets the index passed to onTabSelected: 0 recommended, 1
     * playlists, 2 trending, 3 history, 4 queue. The local recyclerView shadows the field, so the
     * content list is not touched.
     */
    private void setupTabs() {

        List<TabItem> tabItems = new ArrayList<>();
        tabItems.add(new TabItem(hostActivity.getResources().getString(R.string.recommended_text_simple),0,R.drawable.vector_ic_heart));
        tabItems.add(new TabItem(hostActivity.getResources().getString(R.string.playlists_text),0,R.drawable.vector_ic_playlists));
        tabItems.add(new TabItem(hostActivity.getResources().getString(R.string.trending_text),0,R.drawable.vector_ic_fire));
        tabItems.add(new TabItem(hostActivity.getResources().getString(R.string.history_text),0,R.drawable.vector_ic_history));
        tabItems.add(new TabItem(hostActivity.getResources().getString(R.string.queue_items),0,R.drawable.vector_ic_document));
        RecyclerView recyclerView = findView(R.id.tabsRecycle);
        TabsAdapter tabsAdapter = new TabsAdapter(hostActivity,tabItems, this::onTabSelected);
        recyclerView.setLayoutManager(new LinearLayoutManager(hostActivity, RecyclerView.HORIZONTAL,false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(tabsAdapter);
    }

    private void onTabSelected(int which) {
        switch (which){
            case 0:
                showRecommendations();
                break;
            case 1:
                showRootPlaylists();
                break;
            case 2: showTrending();
                break;
            case 3: showHistory();
                break;
            case 4: showQueue();
                break;
            default: break;
        }
    }

    /**
     * Single-choice click handler. It only records the index; the move happens when the positive
     * button is pressed.
     */
    private void setSelectedIndex(DialogInterface dialog, int which) {
        selectedIndex = which;
    }

    /**
     * Lists the client's playlist names with the first preselected. When the client returns null
     * or an empty array, it shows a toast prompting the user to create a playlist and stops there.
     */
    private void moveToPlaylist(MediaDescriptionCompat videoItem) {
        if(playerClient == null){
            Log.e("Galrivik_YTBPage","moveToPlaylist: mService is null");
            return;
        }
        final String[] playlists = playerClient.getPlaylistsArray();
        if (playlists == null || playlists.length == 0) {
            Log.e("Galrivik_YTBPage","movetoPlaylist: invalid playlists parameter");
            ToastHelper.fromResource(getHostActivity(),
                    R.string.create_playlist_string,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        final AlertDialog.Builder build = new AlertDialog.Builder(getHostActivity());
        build.setTitle(R.string.move_item_title);
        selectedIndex = 0;

            build.setSingleChoiceItems(playlists, selectedIndex, (dialog, which) -> setSelectedIndex(dialog,which));

        build.setPositiveButton(R.string.move_text,
                (dialog, which) -> movePlaylistItem(playlists,videoItem,dialog,which));
        build.setNegativeButton(R.string.cancel_text,
                (dialog, which) -> closeDialog(dialog, which));

        build.create().show();
    }

    /**
     * Takes the target from selectedIndex, not from which, because which is the button id of the
     * positive button. With playlists {"A","B","C"} and current "B", index 1 only shows the
     * same-playlist toast. Index 2 moves the item from B to C, drops the row, updates the
     * placeholder and rebinds the visible rows.
     */
    private void movePlaylistItem(String[] playlists, MediaDescriptionCompat videoItem,
                                  DialogInterface dialog, int which) {
        if(playerClient == null){
            Log.e("Galrivik_YTBPage","move: mService is null");
            return;
        }
        if (playerClient.getCurrentPlaylistName().equals(
                playlists[selectedIndex])) {
            ToastHelper.fromResource(getHostActivity(), R.string.same_playlist_destination,
                    Toast.LENGTH_LONG).show();
            dialog.dismiss();
            return;
        }
        playerClient.movePlaylistItemTo(
                playerClient.getCurrentPlaylistName(),
                playlists[selectedIndex],
                videoItem);
        adapter.removeItem(videoItem);
        boolean listisEmpty = (adapter.getItemCount() == 0);
        noMediaHolder.setVisibility(listisEmpty? View.VISIBLE: View.GONE);
        if(recyclerView != null) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager != null) {
                int firstItemPosition = layoutManager.findFirstVisibleItemPosition();
                int lastItemPosition = layoutManager.findLastVisibleItemPosition();
                for (int i = firstItemPosition; i < lastItemPosition; i++) {
                    adapter.notifyItemChanged(i);
                }
            }
        }
        dialog.dismiss();
    }

    private static void closeDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Prefills the field with the playlist's current title. The new name is read only when the
     * rename button is pressed.
     */
    private void renamePlaylist(MediaDescriptionCompat videoItem) {
        if(playerClient == null){
            Log.e("Galrivik_YTBPage","renamePlaylist: service is null");
            return;
        }

        final AlertDialog.Builder dialog = new AlertDialog.Builder(getHostActivity());
        dialog.setTitle(R.string.rename_playlist_title);
        final EditText editText = new EditText(getHostActivity());
        editText.setText(videoItem.getTitle());
        dialog.setView(editText);
        dialog.setPositiveButton(R.string.rename_text, (dialogInterface, which) -> renamePlaylistConfirmed(editText,videoItem,dialogInterface,which));
        dialog.setNegativeButton(R.string.cancel_text,(dialogInterface, which) -> onRenameCancel(dialogInterface, which));
        dialog.create().show();
    }

    /**
     * Uses the same result codes as createPlaylist: -1 invalid, 0 name taken, anything else
     * renamed. The adapter is left as is; onPlaylistRenamed reloads the root view.
     */
    private void renamePlaylistConfirmed(EditText editText, MediaDescriptionCompat videoItem, DialogInterface dialog, int which) {

        String playlistName = editText.getEditableText().toString();
        int result = playerClient.renamePlaylist(videoItem, playlistName);
        if (result == -1) {
            ToastHelper.fromResource(getHostActivity(),R.string.invalid_playlist_name,
                    Toast.LENGTH_SHORT).show();
        } else {
            if (result == 0) {
                ToastHelper.fromResource(getHostActivity(),R.string.playlist_already_available,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            ToastHelper.fromText(getHostActivity(),"Playlist: " + playlistName + " has been renamed.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    private static void onRenameCancel(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * initViews calls this only when ads are enabled. The ad view stays hidden until onAdLoaded
     * and is hidden again when a load fails.
     */
    private void setupAds() {
        adView = findView(R.id.adView);
        adView.setVisibility(View.GONE);

        if (adView != null) {
            adView.setVisibility(View.GONE);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                }

                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    Log.e("Galrivik_YTBPage", "onAdFailedToLoad: error = " + error);
                    adView.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded() {
                    adView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdOpened() {
                }
            });
        }
        loadAd();
    }

    /**
     * Assigned in setupAds. loadAd dereferences it directly, so loadAd must run after that
     * assignment.
     */
    private AdView adView = null;
    private void loadAd() {

        final AdRequest adRequest =
                new AdRequest.Builder().build();

        adView.loadAd(adRequest);
    }

    @Override
    public String getScreenName() {
        return TAG;
    }

    @Override
    public int getLayoutId() {
        return R.layout.page_layout_youtube;
    }

    @Override
    public PageHandle getClientCallback() {
        return this;
    }

    /**
     * Consumes back only in the root playlists view, reloading previousMediaId. For example,
     * opening playlists from recommendations saves MEDIA_ID_RECOMMANDATIONS, and back reloads
     * recommendations. In any other view it returns false and leaves the press to the caller.
     */
    @Override
    public boolean handleBackPress() {
        if(playerClient != null && requestType.get() == 1){
            updateMediaItems(previousMediaId);
            return true;
        }
        return false;
    }

    /**
     * Overflow menu anchored on the more button; clicks go to onMenuItemClicked.
     */
    private void showMoreMenu(final ImageView view, View clickedView) {
        final PopupMenu popup =
                new PopupMenu(hostActivity, view);
        popup.getMenuInflater().inflate(R.menu.popup_menu_main, popup.getMenu());

        popup.show();
        popup.setOnMenuItemClickListener(item -> onMenuItemClicked(item));
    }

    /**
     * Blocks audio effects with a toast while the setting use_audio_track_new_value_bool is true,
     * which is also its default when unset. Otherwise it pushes AudioEffectsFragment unless one
     * tagged Galrivik_AudioEffects is already present. It returns true only for a null item and
     * false in every other case.
     */
    @SuppressLint("NonConstantResourceId")
    private boolean onMenuItemClicked(MenuItem item) {
        if(item == null)
            return true;

        switch (item.getItemId()) {
            case R.id.audio_effects: {
                boolean isDisabled = GalrivikUtils.retrieveBooleanSetting(
                        hostActivity,
                        "use_audio_track_new_value_bool",
                        true);

                if (isDisabled) {
                    ToastHelper.fromResource(
                            hostActivity,
                            R.string.audio_effects_not_available,
                            Toast.LENGTH_LONG).show();
                    return false;
                }
                if (!hasFragment("Galrivik_AudioEffects"))
                    pushFragment(new AudioEffectsFragment());
                break;
            }
            case R.id.create_playlist:
                showCreatePlaylistDialog();
                break;
        }
        return false;
    }

    /**
     * Looks up the views, wires the listeners and the adapter, and ends with showRecommendations,
     * which opens the first browser connection. The host activity must implement PlaybackListener
     * because it is cast here.
     */
    @Override
    public void initViews() {

        setupTabs();
        if (GalrivikUtils.areAdsEnabled(getHostActivity()))
            setupAds();
        ImageView moreButton = findView(R.id.moreButton);
        moreButton.setOnClickListener((View v) -> showMoreMenu(moreButton,v));

        ImageView backButton = findView(R.id.backButton);
        backButton.setOnClickListener(this::onBackClicked);

        ImageView searchButton = findView(R.id.searchButton);
        searchButton.setOnClickListener(this::onSearchClicked);

        loadingLayout = findView(R.id.loadingLayout);
        listHolderLayout = findView(R.id.listHolderLayout);
        listLayout = findView(R.id.somelayout);
        controlLayout = findView(R.id.controlLayout);
        // The controls, loading screen and bottom bar start hidden; onStartLoading, onPlayMedia,
        // onConnected and onPlayerStateChanged reveal them.
        controlLayout.setVisibility(View.INVISIBLE);

        loadingScreen = findView(R.id.loadingScreen);
        loadingScreen.setVisibility(View.INVISIBLE);

        bottomLayout = findView(R.id.bottomLayout);
        bottomLayout.setVisibility(View.GONE);

        logoImage = findView(R.id.logoImage);
        logoImage.setOnClickListener(this::onLogoClicked);

        listener = (PlaybackListener) getHostActivity();

        LinearLayout infoHolder = findView(R.id.songInfoHolder);
        infoHolder.setOnClickListener(this::onSongInfoClicked);

        ImageView playBtn = findView(R.id.playBtn);
        playBtn.setOnClickListener(this::onPlayClicked);

        ImageView nextBtn =  findView(R.id.nextBtn);
        nextBtn.setOnClickListener(this::onNextClicked);

        ImageView prevBtn =  findView(R.id.prevBtn);
        prevBtn.setOnClickListener(this::onPrevClicked);

        seekBar = findView(R.id.progressSeekbar);
        // consumeTouch returns true for every event, so the seek bar cannot be dragged and only
        // displays progress.
        seekBar.setOnTouchListener((View v, MotionEvent event) -> consumeTouch(v,event));

        recyclerView = findView(R.id.recycler_view);
        recyclerView.getRecycledViewPool().clear();
        recyclerView.setHasFixedSize(false);

        LinearLayoutManager layoutManager =  new LinearLayoutManager(getHostActivity());
        recyclerView.setLayoutManager(layoutManager);
        // A row tap plays the item through listener.onMediaSelected. A long press does nothing.
        recyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(
                getHostActivity(), recyclerView, new RecyclerClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                if(playerClient== null){
                    Log.e("Galrivik_YTBPage","onItemClick: mService is null");
                    return;
                }
                if (position < 0) {
                    Log.e("Galrivik_YTBPage","Clicked 1 = "+position);
                    return;
                }
                // Only positions below getCount() are treated as media. Clicks past that are
                // logged and ignored.
                if (position < adapter.getCount()) {
                    MediaDescriptionCompat video = adapter.getItem(position);
                    if (video != null)
                        listener.onMediaSelected(video);
                }
                else {
                    Log.e("Galrivik_YTBPage","Clicked 2 = "+position);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        // Passes this as the adapter's ItemClickListener so row more buttons reach onMoreClick.
        adapter = new YouTubePageAdapter(getHostActivity(),this,true);
        recyclerView.setAdapter(adapter);
        noMediaHolder = findView(R.id.noMediaHolder);
        showRecommendations();
    }

    private void onSearchClicked(View view) {
        Intent searchIntent = new Intent(hostActivity, GalrivikSearchActivity.class);
        searchIntent.putExtra("KEY_VIDEOS_SEARCH", true);
        hostActivity.startActivityForResult(searchIntent,GalrivikMainActivity.REQUEST_SEARCH);
    }

    /**
     * The back arrow opens the drawer rather than navigating back. The host must be
     * GalrivikMainActivity because of the cast.
     */
    private void onBackClicked(View view) {
        ((GalrivikMainActivity)hostActivity).openDrawer();
    }

    private void onLogoClicked(View view) {
        openNowPlaying();
    }

    private void onSongInfoClicked(View view) {
        openNowPlaying();
    }

    private static boolean consumeTouch(View v, MotionEvent event) {
        return true;
    }

    /**
     * When getAudioState() is 1 (the state for which the pause icon shows) it requests state 3;
     * otherwise it requests 2.
     */
    private void onPlayClicked(View view) {
        if(playerClient == null){
            Log.e("Galrivik_YTBPage","mService is null");
            return;
        }

        int newState = (playerClient.getAudioState() == 1)
                ? 3
                : 2;
        playerClient.setPlayerState(newState);

    }
    /**
     * setPlayerState codes sent from the bar: 0 for next, 1 for previous, and 2 or 3 from the play
     * button.
     */
    private void onNextClicked(View view) {
        if(playerClient== null){
            Log.e("Galrivik_YTBPage", "onNextClicked: mService is null");
            return;
        }
        playerClient.setPlayerState(0);
    }

    private void onPrevClicked(View v) {
        if(playerClient == null){
            Log.e("Galrivik_YTBPage", "onPrevClicked: mService is null");
            return;
        }
        playerClient.setPlayerState(1);
    }

    @Override
    public void onShow() {

    }

    @Override
    public void onBroughtToTop() {
        // Back on top, the page sets its own title and menu items again.
        updateToolbar();
        if(playerClient != null) {
            // For history and named playlists, the page is reloaded only when the client's queue
            // size differs from the adapter's count getItemCount().
            if (requestType.get() == 2) {
                int playlistSize = playerClient.getCurrentItems().size();
                if (playlistSize != adapter.getItemCount()) {
                    updateMediaItems(currentMediaId);
                }
            }
            // Refreshes the bottom bar and artwork from the client's current media. setupMediaInfo
            // logs and returns when that media is null.
            setupMediaInfo(playerClient.getCurrentMedia());
            loadArt(playerClient.getCurrentMedia());
        }
    }

    /**
     * AlbumArtRetriever delivers the bitmap to updateBackground, which posts to the UI thread
     * before any view is touched.
     */
    private void loadArt(MediaDescriptionCompat mediaItem) {
        AlbumArtRetriever.retrieveAlbumArt(
                getActivity(),
                mediaItem,
                this::updateBackground);
    }

    private void updateBackground(final Bitmap bitmap) {
        runOnUiThread(() -> applyBackground(bitmap));
    }

    private void applyBackground(Bitmap bitmap) {
        onArtworkChanged(bitmap);
    }

    /**
     * Tears down the old browser (disconnect, then unsubscribe the current id) and builds a new
     * one for the new id. Mapping: null gives 1, trending 4, recommendations 0, queue 3;
     * everything else gives 2. For example, showHistory passes the history_text string, which is
     * not MEDIA_ID_HISTORY, so it takes the last branch with 2, the same as a named playlist.
     */
    @Override
    public void updateMediaItems(String mediaId) {

        if(mediaBrowser == null){
            Log.e("Galrivik_YTBPage","updateMediaItems: mMediaBrowser is null??");
        }else{
            mediaBrowser.disconnect();
            if(currentMediaId != null)
                mediaBrowser.unsubscribe(currentMediaId, mediaBrowserCallback);
        }
        Log.e("Galrivik_YTBPage","requesting media files for media id = "+mediaId);
        if(mediaId == null){
            requestType.set(1);
        } else if("MEDIA_ID_TRENDING".equals(mediaId)){
            requestType.set(4);
        }else if("MEDIA_ID_RECOMMANDATIONS".equals(mediaId)){
            requestType.set(0);
        }else if("MEDIA_ID_QUEUE".equals(mediaId)){
            requestType.set(3);
        }else if("MEDIA_ID_HISTORY".equals(mediaId) ){
            requestType.set(2);
        }else{
            requestType.set(2);
        }
        // Shows the loading layout and hides the list and the empty placeholder until
        // onChildrenLoaded or onError calls onSearchEnded.
        onSearchStarted();
        // Set before connect because the connection callback reads currentMediaId to choose what
        // to subscribe to.
        currentMediaId = mediaId;
        mediaBrowser = new MediaBrowserCompat(getHostActivity(),
                new ComponentName(getHostActivity(), GalrivikService.class),
                connectionCallback,null);
        mediaBrowser.connect();
        // Runs while a null id is still null, so the root view gets the playlists title.
        updateToolbar();
        // Null and empty ids are stored and persisted as GALRIVIK_ROOT_PLAYLISTS. updateToolbar
        // treats that id the same as null, so both show the playlists title and the add-playlist
        // item.
        if(TextUtils.isEmpty(currentMediaId))
            currentMediaId = "GALRIVIK_ROOT_PLAYLISTS";
        // Read back in onConnected to restore the last page. This happens only when the
        // stored id is not recommendations and the client still has a playlist with that id.
        GalrivikUtils.writeStringSetting(getHostActivity(),"KEY_NEW_CURRENT_PLAYLIST",currentMediaId);
    }

    /**
     * Each tab method saves the current id as previousMediaId before switching. Only
     * handleBackPress reads it, and only from the root playlists view.
     */
    public void showTrending() {
        previousMediaId = currentMediaId;
        updateMediaItems("MEDIA_ID_TRENDING");
    }
    public void showHistory() {
        previousMediaId = currentMediaId;
        updateMediaItems(hostActivity.getString(R.string.history_text));
    }
    public void showRootPlaylists() {
        // A second tap keeps the page shown before the playlists view for back.
        if (requestType.get() != 1)
            previousMediaId = currentMediaId;
        updateMediaItems(null);
    }
    public void showQueue() {
        previousMediaId = currentMediaId;
        updateMediaItems("MEDIA_ID_QUEUE");
    }
    public void showRecommendations() {
        previousMediaId = currentMediaId;
        updateMediaItems("MEDIA_ID_RECOMMANDATIONS");
    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onMoreClick(MediaDescriptionCompat item, View menuView) {

        if(playerClient == null){
            Log.e("Galrivik_YTBPage", "onMoreClicked: service is null");
            return;
        }
        // In the root playlists view the rows are playlists, so they get the rename and delete
        // menu whatever the current playlist name is.
        if(this.requestType.get() == 1){
            showPlaylistItemPopup(item,menuView);
            return;
        }
        String currentPlaylistName = playerClient.getCurrentPlaylistName();
        if(currentPlaylistName == null){
            Log.e("Galrivik_YTBPage", "onMoreClicked: current playlist is null");
            return;
        }

        // The "all media", "local files", recommended and trending lists get the menu without
        // delete or move, the queue gets its own menu, and any other playlist gets the full menu.
        if(currentPlaylistName.equals(getHostActivity().getString(R.string.all_media_files_text)) ||
                currentPlaylistName.equals(getHostActivity().getString(R.string.local_files_text)) ||
                "MEDIA_ID_RECOMMANDATIONS".equals(currentPlaylistName) || "MEDIA_ID_TRENDING".equals(currentPlaylistName)){
            showRecommendedItemPopup(item,menuView);
        } else if(currentPlaylistName.equals(getHostActivity().getString(R.string.queue_items))){
            showQueueItemPopup(item,menuView);
        }else {
            showMediaItemPopup(item,menuView);
        }
    }

    /**
     * Ignores -1 entirely. Any other code gives a toast and hides the bottom bar; for example,
     * code 12 shows the decode error text followed by "12".
     */
    @Override
    public void onLoadingFailed(final int errorCode) {

        if (errorCode == -1)
            return;

        // 666 means the audio link could not be retrieved
        String errorMessage = (errorCode != 666)?
                (getHostActivity().getString(R.string.decode_error_string) + String.valueOf(errorCode)):
                getHostActivity().getString(R.string.error_retrieve_audio_link);

        ToastHelper.fromText(getHostActivity(), errorMessage,Toast.LENGTH_LONG).show();
        bottomLayout.setVisibility(View.GONE);
    }

    /**
     * Stops position polling and shows the bottom bar with the loading screen in place of the
     * controls.
     */
    @Override
    public void onStartLoading(int status, final MediaDescriptionCompat metaData) {

        if(progressTimer != null){
            progressTimer.cancel();
            progressTimer = null;
        }

        bottomLayout.setVisibility(View.VISIBLE);
        controlLayout.setVisibility(View.INVISIBLE);
        loadingScreen.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the bar, then swaps the loading screen for animated controls. If the recommendations
     * tab is active it requests that list again. It then marks the item in the adapter, sets the
     * pause icon through state 1 and fetches artwork.
     */
    @Override
    public void onPlayMedia(MediaDescriptionCompat mediaItem) {
        if(mediaItem == null){
            Log.e("Galrivik_YTBPage","onLoadingSucceeded: media is null");
            return;
        }
        Log.d("Galrivik_YTBPage","onLoadingSucceeded: called");

        setupMediaInfo(mediaItem);

        bottomLayout.setVisibility(View.VISIBLE);
        loadingScreen.setVisibility(View.INVISIBLE);
        controlLayout.setVisibility(View.VISIBLE);
        GalrivikUtils.animateViewIn(getHostActivity(), controlLayout);

        if(requestType.get() == 0){
            updateMediaItems("MEDIA_ID_RECOMMANDATIONS");
        }
        adapter.setCurrentItem(mediaItem);
        onPlayerStateChanged(1);
        loadArt(mediaItem);
        Log.d("Galrivik_YTBPage","onLoadingSucceeded: finished");
        System.gc();
    }

    /**
     * The logo always receives the raw bitmap, even when it is null. For the blurred background it
     * crops the middle half of the height, so a 400x400 image gives rows 100 to 299 (y 100, height
     * 200). It scales that crop, blurs it with radius 10 and recycles both intermediates. A null
     * bitmap, or dynamic background turned off, falls back to the radial gradient.
     */
    @Override
    public void onArtworkChanged(Bitmap bitmap) {
        logoImage.setImageBitmap(bitmap);
        ImageView backgroundImageView =
                findView(R.id.imgBackground);
        if(bitmap != null && GalrivikUtils.isDynamicBackground(getHostActivity())) {
            final Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, 0, bitmap.getHeight() / 4, bitmap.getWidth(), bitmap.getHeight() / 2);

            final Bitmap scaledBitmap = GalrivikUtils.scaleBitmap(croppedBitmap, croppedBitmap.getWidth(), croppedBitmap.getHeight());
            backgroundImageView.setImageBitmap(GalrivikUtils.blurBitmap(getHostActivity(), scaledBitmap, 10.0f));
            scaledBitmap.recycle();
            croppedBitmap.recycle();
        }else{
            backgroundImageView.setImageResource(R.drawable.background_gradient_radial);
        }
    }

    /**
     * A null adapter counts as not empty. The placeholder and the list holder both follow
     * emptiness. After that, root playlists slide in through showPlaylists, and requestType 2 goes
     * through showMediaPlaylists with animation; types 0, 3 and 4 take no further step.
     */
    @Override
    public void onSearchEnded() {

        boolean listIsEmpty = (adapter != null && adapter.getItemCount() == 0);
        noMediaHolder.setVisibility(listIsEmpty? View.VISIBLE: View.GONE);
        loadingLayout.setVisibility(View.GONE);
        listHolderLayout.setVisibility(listIsEmpty? View.GONE: View.VISIBLE);
        switch (requestType.get()){
            case 1:
                showPlaylists();
                break;
            case 2:
                showMediaPlaylists(true);
                break;
            default:
                break;
        }

    }

    /**
     * Uses playerClient without a null check. It restores the bottom bar when a song already
     * exists, then reopens the saved list id. Example: a saved "MyMix" that the client still has
     * reloads with requestType 2. A missing saved id, or one the client no longer has, falls back
     * to recommendations.
     */
    @Override
    public void onConnected() {
        if(playerClient.isSongCreated()) {
            bottomLayout.setVisibility(View.VISIBLE);
            loadingScreen.setVisibility(View.INVISIBLE);
            controlLayout.setVisibility(View.VISIBLE);
            setupMediaInfo(playerClient.getCurrentMedia());
        }

        currentMediaId = GalrivikUtils.retrieveStringSetting(getHostActivity(),"KEY_NEW_CURRENT_PLAYLIST", "MEDIA_ID_RECOMMANDATIONS");
        if(!"MEDIA_ID_RECOMMANDATIONS".equals(currentMediaId) && playerClient.isPlaylistAvailable(currentMediaId)){
            //do nothing current media id here is valid
        }else{
            currentMediaId = "MEDIA_ID_RECOMMANDATIONS";
        }
        updateMediaItems(currentMediaId);
    }

    /**
     * Only the root playlists view lists playlists, so only that view reloads.
     */
    @Override
    public void onPlaylistCreated() {
        if(playerClient == null){
            Log.e("Galrivik_YTBPage", "onPlaylistNameChanged: service is null");
            return;
        }
        if(requestType.get() == 1){
            updateMediaItems(null);
        }
    }

    @Override
    public void onSearchStarted() {
        loadingLayout.setVisibility(View.VISIBLE);
        listHolderLayout.setVisibility(View.GONE);
        noMediaHolder.setVisibility(View.GONE);
    }

    /**
     * Wraps the single item in a list for adapter.addItems. The placeholder then follows the
     * count, and the list holder is shown without animation.
     */
    @Override
    public void onPlaylistItemAdded(MediaDescriptionCompat mediaItem) {
        if(adapter != null){
            ArrayList<MediaDescriptionCompat> items = new ArrayList<>();
            items.add(mediaItem);
            adapter.addItems(items);
            boolean listisEmpty = (adapter.getItemCount() == 0);
            noMediaHolder.setVisibility(listisEmpty? View.VISIBLE: View.GONE);
            showMediaPlaylists(false);
        }
    }

    @Override
    public void onPlaylistDeleted(MediaDescriptionCompat playlist) {
        // A deleted playlist leaves the list.
        if(adapter != null)
            adapter.removeItem(playlist);
    }

    /**
     * Replaces the adapter's rows with the given items, passing the playing item's id (empty when
     * none) the same way the browser callback does. It then shows the list with animation.
     */
    @Override
    public void onQueueChanged(ArrayList<MediaDescriptionCompat> mediaItems) {
        MediaDescriptionCompat currentMediaItem = getCurrentMedia();
        String currentMediaId = "";
        if(currentMediaItem != null){
            currentMediaId = currentMediaItem.getMediaId();
        }
        adapter.replaceItems(mediaItems, false, true, currentMediaId);
        showMediaPlaylists(true);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    /**
     * Stops polling and disconnects the browser before the fragment detaches, so neither keeps
     * calling into its views.
     */
    @Override
    public void onDetach() {
        Log.d("Galrivik_YTBPage","onDetach() called");
        if(progressTimer != null){
            progressTimer.cancel();
            progressTimer = null;
        }
        if(mediaBrowser != null)
            mediaBrowser.disconnect();
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Reapplies the toolbar and reloads artwork. Unlike onBroughtToTop, it refreshes neither the
     * list nor the bottom bar.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateToolbar();

        if(playerClient != null) {
            loadArt(playerClient.getCurrentMedia());
        }
    }

    @Override
    public void onPlaylistRenamed(String oldName, String newName) {
        // A rename reloads the list only in the root playlists view.
        if(requestType.get() == 1) {
            updateMediaItems(null);
        }
    }

    /**
     * State 4 shows the loading screen in place of the controls, and 6 shows the controls. Of the
     * other states, only 1 (pause icon) and 3 (play icon) change anything.
     */
    @Override
    public void onPlayerStateChanged(int playbackState) {
        if (playbackState == 4) {
            bottomLayout.setVisibility(View.VISIBLE);
            controlLayout.setVisibility(View.INVISIBLE);
            loadingScreen.setVisibility(View.VISIBLE);
        } else if (playbackState == 6) {
            bottomLayout.setVisibility(View.VISIBLE);
            controlLayout.setVisibility(View.VISIBLE);
            loadingScreen.setVisibility(View.INVISIBLE);
        } else {
            ImageView playButton =
                    findView(R.id.playBtn);

            if (playbackState == 1) {
                playButton.setImageResource(R.drawable.pause);
            } else if (playbackState == 3) {
                playButton.setImageResource(R.drawable.play);
            }
        }
    }

    @Override
    public int getPageAnimation(int type) {
        switch(type){
            default: break;
            // Types 1 and 3 slide in from the top and types 2 and 4 slide out to the
            // bottom; any other type returns 0.
            case 1: return R.anim.anim_slide_in_top;
            case 2: return R.anim.anim_slide_out_bottom;
            case 3: return R.anim.anim_slide_in_top;
            case 4: return R.anim.anim_slide_out_bottom;
        }
        return 0;
    }

    /**
     * Resets all four menu items on each call, then picks the title. Ids other than root,
     * recommendations and queue, such as trending, history or a named playlist, keep the app name.
     */
    public void updateToolbar() {
        holder.setMenuItemVisible(R.id.menu_search_videos,true);
        holder.setMenuItemVisible(R.id.menu_settings, true);
        holder.setMenuItemVisible(R.id.menu_reset_eq, false);
        holder.setMenuItemVisible(R.id.menu_add_playlist, false);
        int titleToDisplay = R.string.app_name;
        // A null id and GALRIVIK_ROOT_PLAYLISTS both mean the playlists page. Only that page shows
        // the add-playlist item.
        if (currentMediaId == null || "GALRIVIK_ROOT_PLAYLISTS".equals(currentMediaId)) {
            holder.setMenuItemVisible(R.id.menu_add_playlist, true);
            titleToDisplay = R.string.playlists_text;
        }else if ("MEDIA_ID_RECOMMANDATIONS".equals(currentMediaId)) {
            titleToDisplay = R.string.recommended_text;
        }else if ("MEDIA_ID_QUEUE".equals(currentMediaId)) {
            titleToDisplay = R.string.queue_items;
        }
        holder.setTitle(titleToDisplay);
    }
}
