/*
 * Drives the now-playing page. initViews binds the transport buttons, seek bar, time labels and
 * artwork views once. setupMediaInfo then rebuilds them from the player whenever the page returns
 * to the top, a track starts or a search begins. Player callbacks such as onStartLoading,
 * onPlayerStateChanged and onLoadingFailed swap between the loading screen and the playback
 * layout, change the play icon or close the page. setupMediaInfo finishes by starting a timer that
 * hands each 500 ms tick to the UI thread to copy position and download progress into the seek
 * bar, and onDetach cancels it. Artwork arrives later from AlbumArtRetriever, is posted to the UI
 * thread and becomes a blurred backdrop plus the plain cover.
 */
package app.equalizer;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import app.galrivik.media.AlbumArtRetriever;
import app.galrivik.media.GalrivikUtils;
import app.galrivik.media.ToastHelper;

import com.zenmedor.galrivik.R;
import com.zenmedor.galrivik.GalrivikMainActivity;
import com.zenmedor.galrivik.GalrivikSearchActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import listener.PageHandle;

/**
 * Page fragment whose getClientCallback hands out this same object, so it serves as its own
 * PageHandle; the view fields and mainActivity are only usable after initViews has run.
 */
public class NowPlayingFragment extends BaseFragment implements PageHandle {
    public static final String TAG = NowPlayingFragment.class.getName();

    private SeekBar seekBar;
    private TextView positionView;
    private TextView lengthView;
    private TextView loadingText;
    /**
     * Drives the periodic progress refresh; startProgressTimer creates it, and it is cancelled and
     * nulled there, at the start of setupMediaInfo and in onDetach.
     */
    private Timer progressTimer = null;
    private Timer secondaryTimer = null;
    private RelativeLayout loadingScreen = null;
    private RelativeLayout playbackLayout = null;
    /**
     * Row picked in the playlist dialog, -1 while none is picked; written by
     * onPlaylistItemSelected and read when OK is pressed, so it is reset each time the dialog
     * opens, confirms or cancels.
     */
    private int selectedPlaylistIndex = -1;
    /**
     * Set by the cast in initViews; updateActionBar dereferences it, so it must not run before
     * initViews.
     */
    private GalrivikMainActivity mainActivity;

    // ==================== PUBLIC METHODS ====================

    @Override
    public String getScreenName() {
        return TAG;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_now_playing;
    }

    @Override
    public PageHandle getClientCallback() {
        return this;
    }

    // ==================== CALLBACK IMPLEMENTATIONS ====================

    public void updateActionBar() {
        // show is fixed to true, so every call shows add-to-playlist and both share items and
        // hides the add-playlist item and the header; setupMediaInfo calls this on each refresh.
        boolean show = true;
        mainActivity.setMenuItemVisible(R.id.menu_add_to_playlist, show);
        mainActivity.setMenuItemVisible(R.id.menu_add_playlist, !show);
        mainActivity.setMenuItemVisible(R.id.menu_share_fb, show);
        mainActivity.setMenuItemVisible(R.id.menu_share_to_app, show);
        mainActivity.setTitle(R.string.now_playing_text);
        mainActivity.setHeaderVisible(!show);
    }

    @Override
    public boolean handleBackPress() {
        // Back closes this page instead of passing the press on, and the method always returns
        // true.
        closeFragment();
        return true;
    }

    @Override
    public void initViews() {
        // The cast throws ClassCastException unless the host is that activity; every later use of
        // mainActivity depends on this line.
        mainActivity = (GalrivikMainActivity) hostActivity;
        ImageView backBu = findView(R.id.backButton);
        backBu.setOnClickListener((v) -> onBackClicked(v));

        ImageView searchBu = findView(R.id.searchButton);
        searchBu.setOnClickListener((v) -> onSearchClicked(v));

        ImageView moreBu = findView(R.id.moreButton);
        // moreBu and v are the same clicked view here; the popup is anchored to moreBu.
        moreBu.setOnClickListener((v) -> showMoreMenu(moreBu, v));

        loadingScreen = findView(R.id.loadingScreen);
        positionView = findView(R.id.posTextView);
        lengthView = findView(R.id.lenTextView);
        seekBar = findView(R.id.seekBar);
        playbackLayout = findView(R.id.playbackLayout);
        // The loading screen starts hidden until a loading or buffering callback calls
        // showLoading(true).
        loadingScreen.setVisibility(View.INVISIBLE);
        loadingText = findView(R.id.loadingTextView);
        ImageView nextBu = findView(R.id.nextBtn);
        nextBu.setOnClickListener((v) -> onNextClick(v));

        ImageView prevBu = findView(R.id.prevBtn);
        prevBu.setOnClickListener((v) -> onPrevClick(v));

        ImageView playBu = findView(R.id.playBtn);
        playBu.setOnClickListener((v) -> onPlayClick(v));

        ImageView shuffleBu = findView(R.id.shuffleBtn);
        shuffleBu.setOnClickListener((v) -> onShuffleClick(v));

        ImageView repeatBu = findView(R.id.repeatBtn);
        repeatBu.setOnClickListener((v) -> onRepeatClick(v));
    }

    @Override
    public void onBroughtToTop() {
        // With no song there is nothing to show, so the page closes itself through the back
        // handling; otherwise labels, buttons, artwork and the timer are rebuilt from the player.
        if (!isSongCreated()) {
            handleBackPress();
        } else {
            setupMediaInfo();
        }
    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onLoadingFailed(int errorCode) {
        // Any error code closes the page; the code itself is not inspected.
        closeFragment();
    }

    @Override
    public void onStartLoading(int status, MediaDescriptionCompat item) {
        // Only a status of exactly 5 shows the loading text; every other value shows the
        // buffering text.
        loadingText.setText(getStringRes(status == 5 ? R.string.loading_text : R.string.buffering_text));
        // Hides the playback layout and shows the loading screen in its place.
        showLoading(true);
    }

    @Override
    public void onPlaylistDeleted(MediaDescriptionCompat playlist) {

    }

    @Override
    public void onPlaylistItemAdded(MediaDescriptionCompat item) {

    }

    @Override
    public void onPlayMedia(MediaDescriptionCompat mediaDesc) {
        // Labels and the timer are refreshed before the loading screen is hidden, so the playback
        // layout is animated back in already showing the new track.
        setupMediaInfo();
        showLoading(false);
        loadAlbumArt(mediaDesc); // Trigger album art reload
    }

    /**
     * Builds the backdrop from the middle half of the artwork's height and blurs it, while the
     * round view shows the full bitmap. A null bitmap, or any exception while processing, falls
     * back to the header color and the default art. The null branch returns before the fade-in,
     * the others run it.
     */
    @Override
    public void onArtworkChanged(Bitmap bitmap) {
        ImageView backdrop = findView(R.id.imageView);
        ImageView albumArt = findView(R.id.circleAlbumArt);

        if (bitmap == null) {
            Log.e("Galrivik_NowPlayingFrag", "onReceiveMediaBitmap: bitmap is null");
            backdrop.setBackgroundColor(getHostActivity().getResources().getColor(R.color.header_color));
            albumArt.setImageBitmap(GalrivikUtils.getDefaultAlbumArt(getHostActivity()));
            return;
        }

        try {
            // Crops full width from a quarter down, half the height tall: a 400x400 cover gives
            // rows 100 to 299, a 400x200 strip. A cover 1 pixel tall gives a height of 0, which
            // createBitmap rejects with an exception, landing in the catch fallback.
            Bitmap cropped = Bitmap.createBitmap(bitmap, 0, bitmap.getHeight() / 4, bitmap.getWidth(), bitmap.getHeight() / 2);
            Bitmap scaled = GalrivikUtils.scaleBitmap(cropped, cropped.getWidth(), cropped.getHeight());

            float radius = 10f;
            // Blurs with a fixed radius of 10, using the host activity as context.
            Bitmap blurredBitmap = GalrivikUtils.blurBitmap(getHostActivity(), scaled, radius);
            backdrop.setImageBitmap(blurredBitmap);

            // Samples the centre pixel of the blurred strip and splits it into channels; a 400x200
            // strip is sampled at (200, 100).
            int pixelColor = blurredBitmap.getPixel(blurredBitmap.getWidth()/2,blurredBitmap.getHeight()/2);
            int red = Color.red(pixelColor);
            int blue = Color.blue(pixelColor);
            int green = Color.green(pixelColor);

            // Only the intermediate copies are recycled. The original bitmap is shown in albumArt
            // and blurredBitmap in backdrop, so neither may be recycled while they are on screen.
            scaled.recycle();
            cropped.recycle();

            // The original, uncropped bitmap goes into the round view after the intermediates are
            // released.
            albumArt.setImageBitmap(bitmap);
        } catch (Exception e) {
            Log.e("Galrivik_NowPlayingFrag", "onReceiveMediaBitmap exception = " + e.toString());
            backdrop.setBackgroundColor(getHostActivity().getResources().getColor(R.color.header_color));
            albumArt.setImageBitmap(GalrivikUtils.getDefaultAlbumArt(getHostActivity()));
        }

        // One Animation instance is started on both views so they fade in together; this also runs
        // after the catch fallback.
        Animation animIn = AnimationUtils.loadAnimation(getHostActivity(), R.anim.anim_fade_in);
        backdrop.startAnimation(animIn);
        albumArt.startAnimation(animIn);
    }

    @Override
    public void onSearchStarted() {
        // A search starting refreshes the whole screen, including a new artwork request and a
        // restarted progress timer.
        setupMediaInfo();
    }

    @Override
    public void onSearchEnded() {

    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public void onDestroy() {
        Log.d("Galrivik_NowPlayingFrag", "onDestroy called");
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        Log.d("Galrivik_NowPlayingFrag", "onDetach() called");
        // Both timers are cancelled so their threads schedule no more ticks once the fragment
        // leaves its activity; nulling the fields tells setupMediaInfo and startProgressTimer that
        // nothing is running.
        if(progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        if(secondaryTimer != null) {
            secondaryTimer.cancel();
            secondaryTimer = null;
        }
        super.onDetach();
    }

    @Override
    public void onPlaylistRenamed(String oldName, String newName) {

    }

    /**
     * Returns the animation resource for the given transition type.
     *
     * @param type the transition type
     * @return the animation resource, or 0 for none
     */
    @Override
    public int getPageAnimation(int type) {
        // Types 1 and 3 map to the top slide-in and 2 and 4 to the bottom slide-out; type 5, for
        // example, returns 0.
        switch (type) {
            case 1:
            case 3:
                return R.anim.anim_slide_in_top;
            case 2:
            case 4:
                return R.anim.anim_slide_out_bottom;
            default:
                return 0;
        }
    }

    @Override
    public void onPlayerStateChanged(int state) {
        // State 4 brings up the loading screen with the buffering text and leaves the play icon as
        // it is.
        if (state == 4) {
            loadingText.setText(getStringRes(R.string.buffering_text));
            showLoading(true);
            return;
        }
        // State 6 only removes the loading screen.
        if (state == 6) {
            showLoading(false);
            return;
        }

        ImageView playBu = findView(R.id.playBtn);
        // State 1 shows the pause icon and 3 the play icon; any other state leaves the icon
        // unchanged.
        if (state == 1) {
            playBu.setImageResource(R.drawable.pause);
        } else if (state == 3) {
            playBu.setImageResource(R.drawable.play);
        }
    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onPlaylistCreated() {

    }

    @Override
    public void onQueueChanged(ArrayList<MediaDescriptionCompat> queue) {

    }

    // ==================== UI HELPER METHODS ====================

    /**
     * Retrieves a string resource from the host activity.
     *
     * @param resId the resource ID
     * @return the string value
     */
    private String getStringRes(int resId) {
        return getHostActivity().getString(resId);
    }

    // ==================== PLAYBACK CONTROL ACTIONS ====================

           /**
     * Handles next button click.
     */
        private void onNextClicked() {

            // Like every control action here, this logs and does nothing while no player client is
            // bound; next requests player state 0.
            if(null == playerClient) {
                Log.e("Galrivik_NowPlayingFrag", "onNextClicked: mService is null");
                return;
            }
            setPlayerState(0);
        }

           /**
     * Handles play/pause button click.
     */
        private void onPlayPauseClicked() {
            // The icon is not changed here; it follows when onPlayerStateChanged reports the new
            // state.
            if (null == playerClient) {
                Log.e("Galrivik_NowPlayingFrag", "mService is null");
                return;
            }

            // 1 = playing: pause it (3), otherwise play (2)
            setPlayerState(getPlayerState() == 1 ? 3 : 2);
        }

           /**
     * Handles previous button click.
     */
        private void onPrevClicked() {

            if(null == playerClient) {
                Log.e("Galrivik_NowPlayingFrag", "onPrevClicked: mService is null");
                return;
            }

            // Previous requests state 1, where next requests 0.
            setPlayerState(1);
        }

           /**
     * Toggles repeat mode.
     */
        private void toggleRepeat() {
            if(null == playerClient) {
                Log.e("Galrivik_NowPlayingFrag", "mService is null");
                return;
            }

            // Reads the current mode and stores its inverse, so the toast and tint show the new
            // value: if repeat was off, repeating becomes true, the toast reads the repeat text, a
            // space and the on text, and the button takes the highlight color.
            boolean repeating = !getRepeatMode();
            setRepeatMode(repeating);
            ImageView repeatBu = findView(R.id.repeatBtn);
            int color;

            if(repeating) {
                ToastHelper.fromText(getHostActivity(),getStringRes(R.string.repeat_text)+" " + getStringRes(R.string.on_text),Toast.LENGTH_SHORT).show();
                color = Color.argb(255, 255, 125, 114);
            }
            else {
                ToastHelper.fromText(getHostActivity(),getStringRes(R.string.repeat_text)+" " + getStringRes(R.string.off_text),Toast.LENGTH_SHORT).show();
                color = Color.WHITE;
            }

            // The tint uses the same two colors as setupMediaInfo, so a later full refresh shows
            // the same state.
            repeatBu.setColorFilter(color);
        }

           /**
     * Toggles shuffle mode.
     */
        private void toggleShuffle() {
            if(null == playerClient) {
                Log.e("Galrivik_NowPlayingFrag", "mService is null");
                return;
            }

            // Same flip as toggleRepeat: the inverse of the current shuffle mode is stored,
            // announced in a short toast and shown as the button tint.
            boolean shuffling = !getShuffleMode();
            setShuffleMode(shuffling);
            ImageView shuffleBu = findView(R.id.shuffleBtn);
            int color;

            if(shuffling) {
                ToastHelper.fromText(getHostActivity(),getStringRes(R.string.shuffle_text)+" " + getStringRes(R.string.on_text),Toast.LENGTH_SHORT).show();
                color = Color.argb(255,255,125,114);
            }
            else {
                ToastHelper.fromText(getHostActivity(),getStringRes(R.string.shuffle_text)+" " + getStringRes(R.string.off_text),Toast.LENGTH_SHORT).show();
                color = Color.WHITE;
            }

            shuffleBu.setColorFilter(color);
        }

    // ==================== BITMAP LOADING & PROCESSING ====================

           /**
     * Posts bitmap handling to the UI thread.
     *
     * @param bitmap the bitmap to process
     */
        private void postBitmap(Bitmap bitmap) {
            // The retriever's callback thread is not assumed; posting keeps all view work in
            // onArtworkChanged on the UI thread.
            runOnUiThread(() -> applyBitmap(bitmap));
        }

           /**
     * Applies a bitmap to the UI.
     *
     * @param bitmap the bitmap to apply
     */
        private void applyBitmap(Bitmap bitmap) {
            // Artwork from the retriever goes through the same path as the onArtworkChanged
            // callback.
            onArtworkChanged(bitmap);
        }

           /**
     * Loads and sets the album art for the given media.
     */
        private void loadAlbumArt(MediaDescriptionCompat mediaDescription) {
            // Returns once the request is made; the bitmap arrives later through the callback, so
            // the artwork can appear after the labels.
            AlbumArtRetriever.retrieveAlbumArt(getActivity(),
                    mediaDescription,
                    bitmap -> postBitmap(bitmap));
        }

    // ==================== MEDIA INFO SETUP ====================

           /**
     * Sets up all media info on screen.
     */
        private void setupMediaInfo() {
            // Rebuilds the screen from the player and runs again on each track, return to top and
            // search, so it first cancels any running timer and re-registers the seek bar listener
            // every time. With no client it only logs, leaving the views untouched.
            if(null == playerClient) {
                Log.e("Galrivik_NowPlayingFrag", "setupMediaInfo: service is null");
                return;
            }

            if(progressTimer != null) {
                progressTimer.cancel();
                progressTimer = null;
            }

            MediaDescriptionCompat mediaDesc = getCurrentMedia();
            TextView songNameTextView = null;
            TextView artistNameTextView = null;

            // With no current media the title and artist keep whatever text they had.
            if(mediaDesc != null) {
                songNameTextView = findView(R.id.songNameView);
                artistNameTextView = findView(R.id.artistNameView);
                songNameTextView.setText(mediaDesc.getTitle());
                artistNameTextView.setText(mediaDesc.getDescription());
                // A TextView set to marquee ellipsizing only scrolls while it is selected.
                songNameTextView.setSelected(true);
                artistNameTextView.setSelected(true);
            }

            updateActionBar();

            int songDuration = getSongDuration();

            // A duration of -1 marks media without a length: the bar turns indeterminate, the
            // thumb is offset by 1000 pixels and the length label reads Live instead of a time.
            this.seekBar.setIndeterminate(songDuration == -1);

            if (songDuration == -1) {
                this.seekBar.setThumbOffset(1000);
            } else {
                this.seekBar.setThumbOffset(0);
            }

            // Position starts at zero; the first timer tick, which startProgressTimer runs at
            // once, replaces it.
            positionView.setText(GalrivikUtils.formatTime(0));
            lengthView.setText(songDuration == -1 ? "Live" : GalrivikUtils.formatTime(songDuration));
            seekBar.setMax(songDuration);

            seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek the player; the timer's own setProgress calls
                    // arrive with fromUser false and so never feed back into a seek.
                    if( fromUser )
                    {
                        setSongPosition(progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Only state 1 shows the pause icon and every other state shows play, agreeing with
            // onPlayerStateChanged for states 1 and 3.
            int playerState = getPlayerState();
            int playerStateDrawable = (playerState == 1 ? R.drawable.pause : R.drawable.play);
            ImageView playBu = findView(R.id.playBtn);
            playBu.setImageResource(playerStateDrawable);

            boolean repeat = getRepeatMode();
            // Highlight color for on and white for off, the same pair toggleRepeat and
            // toggleShuffle apply.
            int colorRepeat = (repeat ? Color.argb(255,255,125,114) : Color.WHITE);
            ImageView repeatBu = findView(R.id.repeatBtn);
            repeatBu.setColorFilter(colorRepeat);

            boolean shuffle = getShuffleMode();
            int colorShuffle = (shuffle ? Color.argb(255,255,125,114) : Color.WHITE);
            ImageView shuffleBu = findView(R.id.shuffleBtn);
            shuffleBu.setColorFilter(colorShuffle);

            // onPlayMedia also calls loadAlbumArt right after this method, so a track change
            // requests the art twice.
            if(playerClient != null) {
                loadAlbumArt(playerClient.getCurrentMedia());
            }
            // Started last, so the first tick sees the seek bar max already set for the current
            // song.
            startProgressTimer();
        }

    // ==================== UI VISIBILITY CONTROL ====================

           /**
     * Shows or hides the loading screen.
     *
     * @param show true to show loading screen
     */
        private void showLoading(boolean show) {
            // The two layouts are always opposite, one visible and one invisible; INVISIBLE keeps
            // their space in the layout.
            loadingScreen.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            playbackLayout.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
            if(!show) {
                // Only revealing the playback layout is animated; showing the loading screen is
                // instant.
                GalrivikUtils.animateViewIn(getHostActivity(), playbackLayout);
            }
        }

    // ==================== PROGRESS UPDATE TIMER ====================

           /**
     * Starts the progress update timer.
     */
        private void startProgressTimer() {
            // Cancels any previous timer so at most one progress task is scheduled; Timer.cancel
            // lets a tick already running finish but schedules no more.
            if(progressTimer != null) {
                progressTimer.cancel();
                progressTimer = null;
            }

            progressTimer = new Timer();
            // First tick at once, then every 500 ms on the timer's own background thread.
            progressTimer.schedule(new ProgressTask(),0,500);
        }

           /**
     * TimerTask that runs periodically to update progress bar.
     */
        private class ProgressTask extends TimerTask {

            @Override
            public void run() {
                // Timer threads must not touch views, so each tick is handed to the UI thread.
                runOnUiThread(() -> updateProgress());
            }

            /**
             * Performs the actual progress update.
             */
            private void updateProgress() {
                // The client can be gone between ticks; the tick then only logs and the timer
                // keeps running.
                if(playerClient == null) {
                    Log.e("Galrivik_NowPlayingFrag", "Service is null");
                    return;
                }

                int songPosition = getSongPosition();

                // Secondary progress shows how much is downloaded and the main progress the play
                // position, both on the scale set by setMax in setupMediaInfo.
                seekBar.setSecondaryProgress(getSongDownloadProgress());
                seekBar.setProgress(songPosition);
                positionView.setText(GalrivikUtils.formatTime(songPosition));
            }
        }

    // ==================== EVENT HANDLERS - NAVIGATION ====================

           /**
     * Handles back button click.
     *
     * @param view the clicked view
     */
        private void onBackClicked(View view) {
            // Same effect as the system back press.
            closeFragment();
        }

           /**
     * Handles search button click.
     *
     * @param view the clicked view
     */
        private void onSearchClicked(View view) {
            // Launched through hostActivity's startActivityForResult, so the result is delivered
            // to the activity under REQUEST_SEARCH rather than to this fragment.
            Intent intent = new Intent(hostActivity, GalrivikSearchActivity.class);
            intent.putExtra("KEY_VIDEOS_SEARCH", true);
            hostActivity.startActivityForResult(intent, GalrivikMainActivity.REQUEST_SEARCH);
        }

    // ==================== EVENT HANDLERS - MENU ====================

        /**
     * Shows the more menu with additional options.
         *
         * @param attachedTo the view to attach the popup to
         */
        private void showMoreMenu(ImageView attachedTo, View v) {
            PopupMenu popup = new PopupMenu(hostActivity, attachedTo);

            //Inflating the Popup using xml file
            popup.getMenuInflater().inflate(R.menu.popup_menu_info, popup.getMenu());
            // The listener is attached after show, which still works because a click can only come
            // later.
            popup.show();

            popup.setOnMenuItemClickListener(this::onMenuItemSelected);
        }

        /**
     * Handles menu item selection.
     *
     * @param item the selected menu item
     * @return true if the item is null, false otherwise
     */
        private boolean onMenuItemSelected(MenuItem item) {
            // A null item returns true; every real item, handled or not, returns false.
            if (item == null) {
                return true;
            }

            // Ids not listed here do nothing.
            switch (item.getItemId()) {
                case R.id.add_to_playlist:
                    showPlaylistDialog();
                    break;
                case R.id.menu_share_to_app:
                    GalrivikUtils.shareToApps(hostActivity, getCurrentMedia());
                    break;
                case R.id.share_to_fb:
                    GalrivikUtils.shareToFacebook(hostActivity, getCurrentMedia());
                    break;
                case R.id.audio_effects:
                    // Opens the effects page on top of this one through pushFragment.
                    pushFragment(new AudioEffectsFragment());
                    break;
            }

            return false;
        }

    // ==================== EVENT HANDLERS - PLAYBACK CONTROLS ====================

           /**
     * Handles next button click.
     *
     * @param view the clicked view
     */
        private void onNextClick(View view) {
            // The click adapters ignore the view and call the matching action.
            onNextClicked();
        }

           /**
     * Handles previous button click.
     *
     * @param view the clicked view
     */
        private void onPrevClick(View view) {
            onPrevClicked();
        }

           /**
     * Handles play/pause button click.
     *
     * @param view the clicked view
     */
        private void onPlayClick(View view) {
            onPlayPauseClicked();
        }

           /**
     * Handles shuffle button click.
     *
     * @param view the clicked view
     */
        private void onShuffleClick(View view) {
            toggleShuffle();
        }

           /**
     * Handles repeat button click.
     *
     * @param view the clicked view
     */
        private void onRepeatClick(View view) {
            toggleRepeat();
        }

    // ==================== PLAYLIST MANAGEMENT ====================

           /**
     * Shows a dialog for adding the current song to a playlist.
     */
        public void showPlaylistDialog() {
            // Needs a bound client to fetch the playlist names.
            if(null == playerClient) {
                Log.e("Galrivik_NowPlayingFrag", "moveToPlaylist: mService is null");
                return;
            }

            String[] list = playerClient.getPlaylistsArray();

            // With no playlists the dialog is skipped and a short toast from
            // create_playlist_string is shown instead.
            if(null == list || list.length == 0) {
                Log.e("Galrivik_NowPlayingFrag", "showPlaylistSelection: invalid playlists parameter");
                ToastHelper.fromResource(hostActivity, R.string.create_playlist_string,Toast.LENGTH_SHORT).show();
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
            builder.setTitle(R.string.add_to_playlist_text);
            // Cleared before showing, and the list starts with no row checked, so a pick from an
            // earlier dialog cannot carry over.
            selectedPlaylistIndex = -1;
            builder.setSingleChoiceItems(list, -1, this::onPlaylistItemSelected);
            // The index passed to a button callback identifies the button, not a row, so
            // addToPlaylist reads the row from selectedPlaylistIndex.
            builder.setPositiveButton(R.string.ok_text, (dialog, index) -> {
                addToPlaylist(list, dialog, index);
            });

            builder.setNegativeButton(R.string.cancel_text, this::onPlaylistCancel);

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }

    // ==================== PLAYLIST DIALOG CALLBACKS ====================

       /**
     * Adds the current song to the selected playlist.
     *
     * @param list   array of playlist names
     * @param dialog the dialog interface
     * @param which  the button that was clicked
     */
    private void addToPlaylist(String[] list, DialogInterface dialog, int which) {
        // Checked again because the client can be gone by the time OK is pressed.
        if(null == playerClient) {
            Log.e("Galrivik_NowPlayingFrag", "move: mService is null");
            return;
        }

        // OK with no row picked adds nothing.
        if (selectedPlaylistIndex == -1) return;

        // With rows Rock and Jazz and the second one tapped, the index is 1 and the current media
        // goes into Jazz.
        playerClient.addPlaylistItem(list[selectedPlaylistIndex], playerClient.getCurrentMedia());

        dialog.dismiss();
        // Reset so a stale pick cannot reach the next dialog.
        selectedPlaylistIndex = -1;
    }

           /**
     * Handles playlist selection cancel.
     *
     * @param dialog the dialog interface
     * @param which  the button that was clicked
     */
        private void onPlaylistCancel(DialogInterface dialog, int which) {
            // Cancel discards the pick before dismissing.
            selectedPlaylistIndex = -1;
            dialog.dismiss();
        }

           /**
     * Handles single item selection in playlist dialog.
     *
     * @param dialog the dialog interface
     * @param which  the item that was selected
     */
        private void onPlaylistItemSelected(DialogInterface dialog, int which) {
            // Each tap in the list overwrites the pick, so only the last tap before OK counts.
            selectedPlaylistIndex = which;
        }

}
