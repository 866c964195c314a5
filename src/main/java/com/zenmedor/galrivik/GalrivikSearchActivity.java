/*
 * Search screen that takes a typed or spoken query, offers completions, runs a search on a
 * background thread and returns the chosen item to its caller. While the user types, completions
 * come from an online suggestion service. When the box is empty on resume, the last 15 queries are
 * offered instead, newest first; they are kept in searchHistory and stored in searchhistory.json.
 * Results arrive through the listener callbacks and are posted to the UI thread. On the first
 * page, matching local files are merged in; a swipe refresh loads later pages. The shared page
 * field decides whether results replace or extend the list.
 */
package com.zenmedor.galrivik;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.media.MediaDescriptionCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.galrivik.media.AlbumArtRetriever;
import app.galrivik.media.PopupMenuBuilder;
import app.galrivik.media.GalrivikUtils;
import app.galrivik.media.ToastHelper;

import app.playerclient.PlayerClient;
import app.ui.ytpage.YouTubePageAdapter;
import listener.PageHandle;
import youtube.playlist.PlaylistView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as page handler, adapter click listener and PlaylistView at once. It is registered with the
 * PlayerClient in onCreate and removed in onDestroy, so callbacks can reach it only between those
 * two points.
 */
public class GalrivikSearchActivity extends AppCompatActivity implements
        PageHandle,
        YouTubePageAdapter.ItemClickListener,
        PlaylistView {

    private static final String TAG = "Galrivik_SearchActivity";

    /**
     * Ordered oldest first, newest last, with no duplicates, because each search removes the query
     * before appending it. Capped at 15 by dropping index 0. For example, [a, b, c] searched with
     * b becomes [a, c, b].
     */
    private final ArrayList<String> searchHistory = new ArrayList<>();
    /**
     * Backing list shared by every suggestions adapter on the search box. showSuggestions and
     * SuggestionTask.onPostExecute clear and refill it on the UI thread.
     */
    private final ArrayList<String> suggestions   = new ArrayList<>();

    private AdView adView;
    /**
     * Set by the like button. onPreviewDismiss skips closePreview while this is true, and
     * showPreviewDialog resets it for each new preview.
     */
    private boolean liked = false;
    /**
     * Null whenever no preview is open; collapse, back and the dismiss listener all reset it.
     */
    private AlertDialog previewDialog = null;
    /**
     * Set just before finishing with RESULT_OK, so that onDestroy does not replace that result
     * with RESULT_CANCELED.
     */
    private boolean resultSelected = false;
    private PlayerClient mediaService = null;
    /**
     * Defaults to true but is overwritten in onCreate, where a missing extra yields false. It is
     * passed negated to searchYoutubeVideos, handed to the adapter and used to pick the returned
     * mode value.
     */
    private boolean videosSearch = true;

    /**
     * Prefills the search box in onCreate. onResume clears both related fields 200 ms later, so
     * only the first resume skips the history dropdown.
     */
    private String relatedSearch = null;
    private String relatedSearchId = null;

    private SwipyRefreshLayout swipeRefresh = null;
    private YouTubePageAdapter resultAdapter = null;
    /**
     * 0 means a fresh search: it shows the loading layout, merges local files and replaces the
     * list. Higher values append. New searches reset it to 0, and onRefreshSwipe advances it.
     */
    private int page = 0;

    /**
     * Inflated anew for each preview; onPlayMedia and setAlbumArt look up their views inside it.
     */
    private View previewView;

    private AppCompatAutoCompleteTextView searchBox;

    /**
     * Index into the playlists list built by showPlaylistSelection. It starts at the preselected
     * row, changes with each radio tap and is read by addToPlaylist.
     */
    private int mSelectedPlaylistIndex = -1;

    private RecyclerView recyclerView;
    private RelativeLayout loadingLayout;
    private RelativeLayout contentLayout;

    @Override
    public void onPlayerStateChanged(int state) {
    }

    /**
     * Acts only while a preview dialog is on screen, so playback events arriving at other times
     * leave the views alone. It reveals the like button and hides the spinner.
     */
    @Override
    public void onPlayMedia(MediaDescriptionCompat item) {
        if (previewView == null || previewDialog == null || !previewDialog.isShowing()) {
            return;
        }
        Button likeButton = previewView.findViewById(R.id.buttonLikeIt);
        likeButton.setVisibility(View.VISIBLE);
        AVLoadingIndicatorView spinner = previewView.findViewById(R.id.spinner);
        spinner.setVisibility(View.GONE);
    }

    @Override
    public void onArtworkChanged(Bitmap bitmap) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 19 matches the one used in onVoiceButtonClicked. Only the first recognized
        // candidate is used, and setting the text fires the TextWatcher, which fetches suggestions
        // but does not start a search.
        if (requestCode == 19 && resultCode == RESULT_OK) {
            List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (results != null && !results.isEmpty()) {
                try {
                    String spokenText = results.get(0);
                    searchBox.setText(spokenText);
                } catch (Exception e) {
                    Log.e(TAG, "onActivityResult: failed to send voice recognition. Error = " + e.toString());
                }
            }
        }
    }

    /**
     * Back closes an open preview first and needs a second press to leave the screen.
     */
    @Override
    public void onBackPressed() {
        if (previewDialog != null && previewDialog.isShowing()) {
            previewDialog.dismiss();
            previewDialog = null;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onStartLoading(int status, MediaDescriptionCompat item) {
    }

    @Override
    public void onSearchStarted() {
    }

    @Override
    public void onPlaylistCreated() {
    }

    @Override
    public void onSearchEnded() {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onPlaylistItemAdded(MediaDescriptionCompat item) {
    }

    @Override
    public void onPlaylistDeleted(MediaDescriptionCompat playlist) {
    }

    @Override
    public void onPlaylistRenamed(String oldName, String newName) {
    }

    @Override
    public void onQueueChanged(ArrayList<MediaDescriptionCompat> items) {
    }

    /**
     * Paging requests (page above 0) keep the current list and rely on the swipe spinner instead
     * of the loading layout. The view change is posted because it must run on the UI thread.
     */
    @Override
    public void onLoadStarted() {
        if (isFinishing()) {
            return;
        }
        if (page == 0) {
            runOnUiThread(this::showLoadingState);
        }
    }

    /**
     * Only dismisses the dialog; the field is cleared later by the onPreviewDismiss listener.
     */
    @Override
    public void onLoadingFailed(int status) {
        if (previewDialog != null && previewDialog.isShowing()) {
            previewDialog.dismiss();
        }
    }

    /**
     * Sets up the layout, reads the extras, loads the banner ad and wires the search box,
     * suggestion dropdown, result list and swipe paging. It then registers with the PlayerClient.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        this.setContentView(R.layout.activity_galrivik_search);
        // Status and navigation bar colors can be set only from API 21 upward; older devices keep
        // their defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.setStatusBarColor(Color.parseColor("#080909"));
            window.setNavigationBarColor(Color.parseColor("#020303"));
        }

        ImageView backButton = findViewById(R.id.backButton);
        if (backButton != null) {
            backButton.setOnClickListener(this::onBackButtonClicked);
        }

        // Read intent extras
        Intent intent = this.getIntent();
        if (intent != null) {
            // A missing extra yields false here, not the field's initial true.
            videosSearch   = intent.getBooleanExtra("KEY_VIDEOS_SEARCH", false);
            relatedSearch  = intent.getStringExtra("KEY_RELATED_SEARCH");
            relatedSearchId = intent.getStringExtra("KEY_RELATED_SEARCH_ID");
        }

        Log.d(TAG, "onCreate(): mVideosSearch = " + videosSearch);

        // Initialize ads
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        // The banner is requested only when GalrivikUtils reports ads enabled, but the listener is
        // attached whenever the view exists.
        this.adView = this.findViewById(R.id.adView);
        if (this.adView != null && GalrivikUtils.areAdsEnabled(this)) {
            AdRequest adRequest = new AdRequest.Builder().build();
            this.adView.loadAd(adRequest);
        }

        if (this.adView != null) {
            // Starts hidden and becomes visible only in onAdLoaded, so a failed or never-requested
            // ad leaves no empty space.
            this.adView.setVisibility(View.GONE);
            this.adView.setAdListener(new AdListener() {

                @Override
                public void onAdClosed() {
                    return;
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    Log.e(TAG, "onAdFailedToLoad: error = " + loadAdError);
                    GalrivikSearchActivity.this.adView.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded() {
                    GalrivikSearchActivity.this.adView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdOpened() {
                    return;
                }
            });
        }

        ImageView voiceButton = findViewById(R.id.voiceButton);
        voiceButton.setOnClickListener(this::onVoiceButtonClicked);

        // Find views
        searchBox = findViewById(R.id.searchBox);
        // Puts the search icon on the left side only.
        searchBox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.vector_ic_search_white, 0, 0, 0);
        searchBox.setOnKeyListener(this::onSearchKey);
        // The prefill happens before the TextWatcher is added below, so it does not start a
        // suggestion request.
        if (!TextUtils.isEmpty(relatedSearch) || !TextUtils.isEmpty(relatedSearchId)) {
            searchBox.setText(relatedSearch);
        }

        // Every non-empty change of the text, typed or set in code, starts a new SuggestionTask.
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(final Editable editable) {
                return;
            }

            @Override
            public void beforeTextChanged(final CharSequence text, int start, int count, int after) {
                return;
            }

            @Override
            public void onTextChanged(final CharSequence text, int start, int before, int count) {
                if (!TextUtils.isEmpty(text)) {
                    new SuggestionTask(text.toString()).execute();
                }

            }
        });

        // Replaced by a fresh adapter in showSuggestions and in each SuggestionTask result; all of
        // them share the same suggestions list.
        ArrayAdapter<String> suggestionsAdapter = new ArrayAdapter(this,
                android.R.layout.simple_list_item_1, this.suggestions);
        this.searchBox.setAdapter(suggestionsAdapter);
        // A threshold of 1 keeps the dropdown closed for an empty box; showSuggestions lowers it
        // to 0 to show history.
        this.searchBox.setThreshold(1);
        this.searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            // Runs on the worker thread started below. If the online search throws, it falls back
            // to searchLocalFiles, which posts its own results and load status.
            private void runSearch(final String searchText) {
                try {
                    GalrivikUtils.searchYoutubeVideos(GalrivikSearchActivity.this, searchText, !GalrivikSearchActivity.this.videosSearch, 0);
                } catch (Exception e) {
                    Log.e(TAG, "searchYoutubeVideos: exception = " + e.toString());
                    GalrivikSearchActivity.this.searchLocalFiles();
                }

            }

            @Override
            public boolean onEditorAction(final TextView textView, int actionId, KeyEvent keyEvent) {
                // Accepts any of these IME actions as a search request; other actions return false
                // and are handled by the view.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_GO
                        || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
                    synchronized (this) {
                        final String searchText = GalrivikSearchActivity.this.searchBox.getText().toString();
                        GalrivikSearchActivity.this.page = 0;
                        // Moves the query to the newest end of the history. A 16th entry evicts
                        // the oldest one at index 0.
                        GalrivikSearchActivity.this.searchHistory.remove(searchText);
                        GalrivikSearchActivity.this.searchHistory.add(searchText);
                        if (GalrivikSearchActivity.this.searchHistory.size() > 15) {
                            GalrivikSearchActivity.this.searchHistory.remove(0);
                        }

                        // The search runs off the UI thread. Results come back through
                        // onPlaylistsLoaded and onLoadFinished, which post to the UI thread
                        // themselves.
                        Thread thread = new Thread(() -> runSearch(searchText));
                        thread.start();
                        // HIDE_NOT_ALWAYS hides the keyboard only when it was not forced open.
                        InputMethodManager inputMethodManager = (InputMethodManager) GalrivikSearchActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (inputMethodManager != null) {
                            inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                        }

                        GalrivikSearchActivity.this.searchBox.dismissDropDown();
                        return true;
                    }
                }

                return false;
            }
        });

        // AutoCompleteTextView writes the chosen suggestion into the box before calling this
        // listener, so onSuggestionClicked searches for that text.
        searchBox.setOnItemClickListener(this::onSuggestionClicked);

        // Get views
        loadingLayout = findViewById(R.id.loadingLayout);
        // Both layouts stay hidden until the first load starts.
        loadingLayout.setVisibility(View.GONE);
        contentLayout = findViewById(R.id.contentLayout);
        contentLayout.setVisibility(View.GONE);
        recyclerView = findViewById(R.id.recycler_view);
        // Registers this activity for PlayerClient callbacks; onDestroy removes it again.
        this.mediaService = PlayerClient.getInstance(this);
        this.mediaService.addListener(this);
        this.swipeRefresh = this.findViewById(R.id.swipyrefreshlayout);
        this.swipeRefresh.setOnRefreshListener(this::onRefreshSwipe);
        // The adapter receives the same videosSearch flag that later goes to replaceItems.
        this.resultAdapter = new YouTubePageAdapter(this, this, this.videosSearch);
        this.recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this.getApplicationContext());
        this.recyclerView.setLayoutManager(linearLayoutManager);
        this.recyclerView.setAdapter(this.resultAdapter);
        // Taps outside a row's more button select that row's item as the result.
        this.recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this.getApplicationContext(), this.recyclerView, new GalrivikSearchActivity.ItemClickCallback() {


            @Override
            public void onItemClick(View view, int position) {
                if (GalrivikSearchActivity.this.resultAdapter == null) {
                    Log.e(TAG, "RecycleView onClick: adapter is null");
                } else {
                    MediaDescriptionCompat item = GalrivikSearchActivity.this.resultAdapter.getItem(position);
                    if (item == null) {
                        Log.e(TAG, "RecycleView onClick: adapter is null");
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("MEDIA_ITEM", item);
                        // The mode extra is 19 for a video search and 666 otherwise.
                        // onMediaMenuItemSelected uses the same pair.
                        intent.putExtra("mode", GalrivikSearchActivity.this.videosSearch ? 19 : 666);
                        GalrivikSearchActivity.this.setResult(RESULT_OK, intent);
                        GalrivikSearchActivity.this.resultSelected = true;
                        GalrivikSearchActivity.this.finish();
                    }

                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }

        }));
    }

    /**
     * When no item was chosen, it sets RESULT_CANCELED, detaches from the PlayerClient and saves
     * the history.
     */
    @Override
    public void onDestroy() {
        if (!resultSelected){
            Intent intent = new Intent();
            setResult(RESULT_CANCELED, intent);
        }
        if (mediaService != null) {
            mediaService.removeListener(this);
            Log.d(TAG, "onDestroy: Removing service");
        } else {
            Log.e(TAG, "onDestroy: Service is null");
        }
        System.gc();
        // Persists the history held in memory, including queries added during this visit.
        saveSearchHistory();
        super.onDestroy();
    }

    /**
     * The four menu entries are added in the order that onMediaMenuItemSelected expects: 0 play, 1
     * preview, 2 add to playlist, 3 add to queue.
     */
    @Override
    public void onMoreClick(final MediaDescriptionCompat item, View moreButton) {
        if (this.resultAdapter == null) {
            return;
        }
        if (item == null) {
            return;
        }

        PopupMenuBuilder popupMenu = new PopupMenuBuilder(this);
        popupMenu.addItem(R.string.play_text, R.drawable.apollo_holo_dark_play);
        popupMenu.addItem(R.string.preview_text, R.drawable.apollo_holo_dark_play);
        popupMenu.addItem(R.string.add_to_playlist_text, R.drawable.vector_ic_playlists);
        popupMenu.addItem(R.string.add_to_queue_list_text, R.drawable.vector_ic_queue_music);
        String title = item.getTitle().toString();
        String artist = item.getDescription().toString();
        popupMenu.setTitle(title);
        popupMenu.setSubtitle(artist);
        popupMenu.build();
        // The item is captured here, so the selection always refers to the row whose more button
        // was pressed.
        popupMenu.setOnItemSelectedListener(index -> onMediaMenuItemSelected(item, index));
        popupMenu.show();

    }

    /**
     * Runs the history load synchronously, before the 200 ms delayed showSuggestions, so the
     * dropdown sees stored entries on a fresh start.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // With no related search it focuses the box and shows history. Otherwise it only clears
        // the related fields, so the next resume behaves like a plain search.
        if (TextUtils.isEmpty(this.relatedSearch) && TextUtils.isEmpty(this.relatedSearchId)) {
            this.searchBox.requestFocus();
            this.searchBox.postDelayed(this::showSuggestions, 200);
        } else {
            this.searchBox.postDelayed(this::clearRelatedSearch, 200);
        }

        this.loadSearchHistory();
    }

    /**
     * Writes {"history": [...]} with at most 15 entries, oldest first. Errors are only logged, so
     * a failed write keeps the previous file.
     */
    public void saveSearchHistory() {
        try {
            JSONObject historyObject = new JSONObject();
            JSONArray historyArray = new JSONArray();
            // Math.min guards against a list that somehow grew past 15; entries beyond index 14
            // are not saved.
            int count = Math.min(this.searchHistory.size(), 15);
            for (int index = 0; index < count; index++) {
                historyArray.put(this.searchHistory.get(index));
            }

            historyObject.put("history", historyArray);
            GalrivikUtils.writeFile(this, historyObject.toString(), "searchhistory.json");
        } catch (JSONException json_e) {
            Log.e(TAG, "saveSearchHistory: json exception e = " + json_e.toString());
        } catch (Exception e) {
            Log.e(TAG, "saveSearchHistory: exception e = " + e.toString());
        }

    }

    /**
     * Stored order, oldest first, is kept when appending, so the newest-last rule of searchHistory
     * still holds after loading.
     */
    private void loadSearchHistory() {
        // The stored history is read once; after that the list in memory is the newer one.
        if (!searchHistory.isEmpty()) {
            return;
        }
        // A missing or unreadable file leaves the history empty, and the next onResume tries
        // again.
        JSONObject historyObject = GalrivikUtils.loadJsonFromFile(this, "searchhistory.json");
        if (historyObject == null) {
            Log.e(TAG, "Can't load playlist from file");
            return;
        }
        try {
            JSONArray historyArray = historyObject.getJSONArray("history");
            if (historyArray == null) {
                return;
            }
            // At most 15 entries are read.
            for (int index = 0; index < Math.min(historyArray.length(), 15); index++) {
                String entry = historyArray.getString(index);
                searchHistory.add(entry);
            }
        } catch (JSONException e) {
            Log.e(TAG, "loadSearchHistory: JSON Exception = " + e.toString());
        }
    }

    /**
     * Dismissing here fires onPreviewDismiss, which closes the preview unless it was liked.
     */
    @Override
    public void onPause() {
        if (previewDialog != null && previewDialog.isShowing()) {
            previewDialog.dismiss();
        }
        super.onPause();
    }

    /**
     * Receives 1 from searchLocalFiles when local matches exist and 2 when none do.
     * updateLoadingState decides visibility from it.
     */
    @Override
    public void onLoadFinished(int status) {
        if (isFinishing()) {
            return;
        }

        runOnUiThread(() -> updateLoadingState(status));
    }

    /**
     * Results may arrive on the search thread, so they are posted to the UI thread before the
     * adapter is touched.
     */
    @Override
    public void onPlaylistsLoaded(ArrayList<MediaDescriptionCompat> items) {
        if (isFinishing()) {
            return;
        }
        runOnUiThread(() -> onRetrieveMedia(items));
    }

    private void onBackButtonClicked(View backBtn) {
        this.finish();
    }

    /**
     * The try guards startActivityForResult, which throws when no speech recognizer is installed.
     * The error is only logged.
     */
    private void onVoiceButtonClicked(View voiceBtn) {
        try {
            Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            startActivityForResult(speechIntent, 19);
        } catch (Exception e) {
            Log.e(TAG, "clickListener: voice button ex = " + e.toString());
        }
    }

    /**
     * Fires on every key event delivered to the box, down and up alike, and starts a suggestion
     * request for each one. Returning false lets the view still handle the key.
     */
    private boolean onSearchKey(final View searchEdit, int keyCode, final KeyEvent keyEvent) {
        String query = this.searchBox.getText().toString();
        new SuggestionTask(query).execute();
        return false;
    }

    /**
     * Same search and local fallback as runSearch in the editor listener, used by suggestion taps.
     */
    private void searchYoutubeVideos(String query) {
        try {
            GalrivikUtils.searchYoutubeVideos(this, query,
                    !videosSearch, 0);
        } catch (Exception e) {
            Log.e(TAG, "searchYoutubeVideos: exception = " + e.toString());
            searchLocalFiles();
        }
    }

    /**
     * Ignores position and id and reads the box, which already holds the tapped suggestion.
     */
    private void onSuggestionClicked(AdapterView adapterView, View view, int position, long id) {
        final String searchText = this.searchBox.getText().toString();
        this.searchHistory.remove(searchText);
        this.searchHistory.add(searchText);
        if (this.searchHistory.size() > 15) {
            this.searchHistory.remove(0);
        }

        // Unlike the editor action path, this does not dismiss the dropdown explicitly.
        this.page = 0;
        Thread thread = new Thread(() -> searchYoutubeVideos(searchText));
        thread.start();
        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if(inputMethodManager != null) {
            inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }

    }

    /**
     * Loads the next page of the current query. Without a client or network, it stops the spinner
     * at once and leaves page unchanged.
     */
    private void onRefreshSwipe(SwipyRefreshLayoutDirection direction) {
        if (this.mediaService == null) {
            Log.e(TAG, "onRefreshSwipe: service is null");
            swipeRefresh.setRefreshing(false);
            return;
        }

        if (!GalrivikUtils.isNetworkAvailable(this)) {
            swipeRefresh.setRefreshing(false);
            return;
        }

        // Page 1 is skipped: the first refresh moves straight to page 2
        int previousPage = page++;
        if (previousPage == 0) {
            page++;
        }

        // Uses whatever the box holds now, so editing the text between refreshes pages through a
        // different query.
        final String query = this.searchBox.getText().toString();
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // page is read when the thread runs, not when the refresh started.
                    GalrivikUtils.searchYoutubeVideos(GalrivikSearchActivity.this, query, !videosSearch, page);
                } catch (Exception e) {
                    Log.e(TAG, "searchYoutubeVideos: exception = " + e.toString());
                    GalrivikSearchActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // On success, the spinner is stopped by onLoadFinished through
                            // updateLoadingState instead.
                            GalrivikSearchActivity.this.swipeRefresh.setRefreshing(false);
                        }
                    });
                }

            }
        });
        thread.start();

    }

    /**
     * Index matches the addItem order in onMoreClick. Entry 0 returns the item just as a row tap
     * does.
     */
    private void onMediaMenuItemSelected(MediaDescriptionCompat item, int index) {
        switch (index) {
            case 0:
                if (this.resultAdapter == null) {
                    Log.e(TAG, "onMoreClicked: adapter is null");
                } else {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("mode", this.videosSearch ? 19 : 666);
                    resultIntent.putExtra("MEDIA_ITEM", item);
                    setResult(RESULT_OK, resultIntent);
                    resultSelected = true;
                    finish();
                }
                break;
            case 1:
                showPreviewDialog(item);
                break;
            case 2:
                showPlaylistSelection(item);
                break;
            case 3:
                // Queue additions go straight to the PlayerClient and leave this screen open.
                if (this.mediaService == null) {
                    Log.e(TAG, "add_to_queue_list: service is null");
                } else {
                    this.mediaService.addMedia2Queue(item);
                }
            default:
                break;
        }

    }

    /**
     * Cleared after the first resume so the prefill affects only that one start.
     */
    private void clearRelatedSearch() {
        relatedSearch = null;
        relatedSearchId = null;
    }

    /**
     * Fills the dropdown with history newest first: [a, b, c] is shown as c, b, a. Threshold 0
     * lets it open while the box is empty. Any error only skips the dropdown.
     */
    private void showSuggestions() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(this.searchBox, 0);

        try {
            if (this.searchHistory.size() > 0) {
                this.suggestions.clear();
                this.suggestions.addAll(searchHistory);
                Collections.reverse(suggestions);
                ArrayAdapter arrayAdapter = new ArrayAdapter(this,
                        android.R.layout.simple_list_item_1, this.suggestions);
                this.searchBox.setThreshold(0);
                this.searchBox.setAdapter(arrayAdapter);
                this.searchBox.showDropDown();
            }
        } catch (Exception e) {
            // Ignore errors when showing suggestions
        }
    }

    /**
     * Runs on the UI thread. On page 0, local files whose title or description contains every
     * query word are put in front of the online results before the list is replaced; later pages
     * are appended unchanged.
     */
    private void onRetrieveMedia(final ArrayList<MediaDescriptionCompat> mediaList) {
        if (page == 0) {
            // Add local files first
            ArrayList<MediaDescriptionCompat> localFilesList = new ArrayList<>(this.mediaService.getPlaylistItems(
                    this.getString(R.string.local_files_text)));

            if (localFilesList.size() > 0) {
                try {
                    String searchText = searchBox.getText().toString();
                    searchText = searchText.toLowerCase();

                    if (!TextUtils.isEmpty(searchText)) {
                        // Splitting on single spaces makes doubled spaces yield an empty word,
                        // which every title contains and which so counts as a match.
                        final String[] words = searchText.split(" ");
                        for (final MediaDescriptionCompat mediaItem : localFilesList) {
                            int score = 0;
                            String title;
                            String description;
                            if (words != null && words.length > 0) {
                                for (String word : words) {
                                    title = (mediaItem.getTitle()).toString();
                                    description = (mediaItem.getDescription()).toString();
                                    if (title.toLowerCase().contains(word) || description.toLowerCase().contains(word))
                                        score++;
                                }
                            }
                            // Each word found in the title or description adds one. An item counts
                            // only when all words match: for "red song", both words must appear,
                            // giving a score of 2.
                            if (score == words.length) {
                                // Inserting at 0 puts local matches ahead of online ones, in
                                // reverse order of the local list.
                                mediaList.add(0, mediaItem);
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onRetrieveMedia: search in local files exception = " + e.toString());
                }
            }
        }

        // Page 0 replaces the list; any later page appends to it.
        if (page == 0) {
            resultAdapter.replaceItems(mediaList, false, videosSearch, "");
        } else {
            if (resultAdapter != null) {
                resultAdapter.addItems(mediaList);
            }
        }
    }

    /**
     * Fallback search over local files only, called on the search thread after the online search
     * throws. It uses the same all-words rule as onRetrieveMedia.
     */
    private void searchLocalFiles() {
        ArrayList<MediaDescriptionCompat> mediaList = new ArrayList<>();
        ArrayList<MediaDescriptionCompat> localFilesList = new ArrayList<>(this.mediaService.getPlaylistItems(
                this.getString(R.string.local_files_text)));

        if (localFilesList.size() > 0) {
            try {
                String searchText = searchBox.getText().toString().toLowerCase();

                if (!TextUtils.isEmpty(searchText)) {
                    final String[] words = searchText.split(" ");
                    for (final MediaDescriptionCompat mediaItem : localFilesList) {
                        int score = 0;
                        if (words != null && words.length > 0) {
                            for (String word : words) {
                                String title = (mediaItem.getTitle()).toString();
                                String description = (mediaItem.getDescription()).toString();
                                if (title.toLowerCase().contains(word) || description.toLowerCase().contains(word))
                                    score++;
                            }
                        }
                        if (score == words.length) {
                            mediaList.add(0, mediaItem);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "onRetrieveMedia: search in local files exception = " + e.toString());
            }
        }

        // The adapter update is posted before onLoadFinished posts updateLoadingState. Both go to
        // the UI thread in that order, so the item count is checked after replacement.
        runOnUiThread(() -> updateAdapter(mediaList));
        onLoadFinished(mediaList.size() > 0 ? 1 : 2);
    }

    /**
     * Always replaces, whatever the page, since the local fallback yields one complete list.
     */
    private void updateAdapter(ArrayList<MediaDescriptionCompat> result) {
        if (resultAdapter != null) {
            resultAdapter.replaceItems(result, false, videosSearch, "");
        }
    }

    /**
     * Offers every playlist as a single choice, preselecting the current one, or the first when
     * the current name is not in the list. With no playlists it shows a toast instead.
     */
    private void showPlaylistSelection(final MediaDescriptionCompat item) {
        if (this.mediaService == null) {
            Log.e(TAG, "showPlaylistSelection: service is null");
            return;
        }

        ArrayList<String> playlists = new ArrayList<>(this.mediaService.getPlaylists());
        if (playlists.size() == 0) {
            ToastHelper.fromText(this, getString(R.string.create_playlist_string),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog.Builder playListDialog = new AlertDialog.Builder(this);
        playListDialog.setTitle(getString(R.string.choose_playlist_string));
        // indexOf returns -1 when the current playlist name is not in the list; that case falls
        // back to row 0.
        int currentPos = playlists.indexOf(this.mediaService.getCurrentPlaylistName());
        if (currentPos < 0) {
            currentPos = 0;
        }

        this.mSelectedPlaylistIndex = currentPos;
        String[] playlistItems = new String[playlists.size()];
        playlists.toArray(playlistItems);
        playListDialog.setSingleChoiceItems(playlistItems, currentPos,
                (dialog, which) -> onPlaylistSelected(dialog, which));

        playListDialog.setPositiveButton(R.string.ok_text,
                (dialog, which) -> addToPlaylist(playlists, item, dialog, which));
        // The cancel button only closes the dialog and adds nothing.
        playListDialog.setNegativeButton(R.string.cancel_text, GalrivikSearchActivity::dismissDialog);
        AlertDialog dialog = playListDialog.create();
        dialog.show();
    }

    /**
     * For the positive button, which is the button constant, not a row. The chosen row therefore
     * comes from mSelectedPlaylistIndex.
     */
    private void addToPlaylist(final ArrayList<String> playlists, final MediaDescriptionCompat item, DialogInterface dialog, int which) {
        String playlistName = playlists.get(this.mSelectedPlaylistIndex);
        this.mediaService.addPlaylistItem(playlistName, item);
        dialog.dismiss();
        ToastHelper.fromText(this,
                getString(R.string.file_added_to_playlist) + ": " + playlistName,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Static so it can be passed as a method reference for the cancel button.
     */
    private static void dismissDialog(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    private void onPlaylistSelected(DialogInterface dialog, int index) {
        this.mSelectedPlaylistIndex = index;
    }

    /**
     * Exceptions, including a missing preview view, are logged and the art is left unset.
     */
    private void setAlbumArt(Bitmap bitmap) {
        try {
            ImageView imageView = this.previewView.findViewById(R.id.status_bar_album_art);
            imageView.setImageBitmap(bitmap);
        } catch (Exception e) {
            Log.e(TAG, "exception while setting image bitmap = " + e.toString());
        }

    }

    /**
     * The art callback is posted to the UI thread before the image view is touched.
     */
    private void onAlbumArtLoaded(final Bitmap bitmap) {
        runOnUiThread(() -> setAlbumArt(bitmap));
    }

    /**
     * Dismissing fires onPreviewDismiss as well; this path closes the preview whatever liked says.
     */
    private void onPreviewCollapse(View buttonCollapse) {
        previewDialog.dismiss();
        previewDialog = null;
        mediaService.closePreview();
    }

    /**
     * When liked, closePreview is skipped, so the previewed item stays with the PlayerClient after
     * the screen closes.
     */
    private void onPreviewDismiss(final DialogInterface dialog) {
        previewDialog = null;
        if (!this.liked) {
            this.mediaService.closePreview();
        }

    }

    /**
     * finish leads to onPause, whose dismiss runs onPreviewDismiss with liked true. No result is
     * set, so onDestroy reports RESULT_CANCELED.
     */
    private void onLikeClicked(View buttonLikeIt) {
        liked = true;
        finish();
    }

    /**
     * The content area shows the loading layout while the list stays hidden until
     * updateLoadingState.
     */
    private void showLoadingState() {
        contentLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    /**
     * Reads the adapter's item count after any replacement posted earlier on the UI thread.
     */
    private void updateLoadingState(int status) {
        swipeRefresh.setRefreshing(false);

        // Status 1 means results are available; local files merged into an empty online result
        // count too. Otherwise the content area is hidden. The refresh spinner always stops here.
        if (status == 1 || resultAdapter.getItemCount() > 0) {
            contentLayout.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            contentLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Opens a dialog with the item's title, description and art, and starts playing the item
     * through the PlayerClient.
     */
    private void showPreviewDialog(final MediaDescriptionCompat item) {
        if (item == null) {
            Log.e(TAG, "showPreviewDialog: media item is null");
            return;
        }

        // Reset so that dismissing this preview closes it, unless the like button is pressed.
        this.liked = false;
        // Any dialog still showing is dismissed before a new one replaces the field.
        if (this.previewDialog != null && this.previewDialog.isShowing()) {
            this.previewDialog.dismiss();
        }

        this.previewDialog = new AlertDialog.Builder(this).create();
        // Inflated with no parent; the dialog supplies the layout parameters.
        this.previewView = this.getLayoutInflater().inflate(R.layout.status_bar_expanded, null);
        this.previewDialog.setView(this.previewView);
        TextView albumName = this.previewView.findViewById(R.id.status_bar_album_name);
        TextView artistName = this.previewView.findViewById(R.id.artist_name);
        albumName.setText(item.getTitle());
        artistName.setText(item.getDescription());
        // Art is fetched asynchronously and set through onAlbumArtLoaded.
        AlbumArtRetriever.retrieveAlbumArt(this, item, bitmap -> onAlbumArtLoaded(bitmap));
        ImageButton buttonCollapse = this.previewView.findViewById(R.id.status_bar_collapse);
        if (buttonCollapse != null) {
            buttonCollapse.setOnClickListener(this::onPreviewCollapse);
        }

        this.previewDialog.setOnDismissListener(this::onPreviewDismiss);
        Button buttonLikeIt = this.previewView.findViewById(R.id.buttonLikeIt);
        buttonLikeIt.setOnClickListener(this::onLikeClicked);
        // The like button stays hidden until onPlayMedia reports that playback is ready.
        buttonLikeIt.setVisibility(View.GONE);
        // Playback starts before the dialog is shown. onPlayMedia then reveals the controls if the
        // dialog is still showing.
        this.mediaService.playMedia(item);
        this.previewDialog.show();
    }

    /**
     * Blocking network read, so it must run off the UI thread, as in
     * SuggestionTask.doInBackground. It returns null on any read or parse failure, or when the
     * response is empty.
     */
    private JSONArray fetchJsonArray(String address) {
        JSONArray array = null;
        String response;
        try {
            StringBuilder builder = new StringBuilder();
            response = "";
            // The default URLConnection settings are used, with no timeouts set here.
            URLConnection connection = new URL(address).openConnection();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            // Every line gets a trailing newline, so a non-empty response always ends with one.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
                builder.append("\n");
                response = builder.toString();
            }
            reader.close();
        } catch (UnknownHostException e) {
            Log.e(TAG, "Unknown host :" + e.toString());
            response = null;
        } catch (FileNotFoundException e) {
            Log.e(TAG, "FileNotFoundException :" + e.toString());
            response = null;
        } catch (IOException e) {
            Log.e(TAG, "IOException :" + e.toString());
            response = null;
        } catch (Exception e) {
            Log.e(TAG, "Exception :" + e.toString());
            response = null;
        }

        // Trace: a 50-character response gives a string of 30 characters after one character is
        // cut from the end and 19 from the front. A response of 20 characters or fewer makes
        // substring throw, which is logged, and null is returned.
        if (!TextUtils.isEmpty(response)) {
            try {
                // Drop the trailing newline and the 19-character prefix in front of the array
                String data = response.substring(0, response.length() - 1).substring(19);
                Log.d(TAG, "Data = " + data);
                array = new JSONArray(data);
            } catch (Exception e) {
                Log.e(TAG, "Error parsing data " + e.toString());
            }
        }
        return array;
    }

    /**
     * Row-level tap and long-press callbacks, reported as child view and adapter position.
     */
    public interface ItemClickCallback {

        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    /**
     * Turns raw RecyclerView touches into row taps and long presses through a GestureDetector,
     * without requiring click listeners on the rows.
     */
    public static class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

        private final ItemClickCallback callback;
        private final GestureDetector gestureDetector;

        public RecyclerItemClickListener(Context context, final RecyclerView recyclerView, ItemClickCallback callback) {
            this.callback = callback;
            // onSingleTapUp returning true is what makes onTouchEvent report a completed tap on
            // the UP event.
            this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

                public void onLongPress(MotionEvent event) {
                    View child = recyclerView.findChildViewUnder(event.getX(), event.getY());
                    if (child != null && RecyclerItemClickListener.this.callback != null) {
                        RecyclerItemClickListener.this.callback.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                    }

                }

                // Returning true marks the tap as handled, so onInterceptTouchEvent can report a
                // click.
                public boolean onSingleTapUp(MotionEvent event) {
                    return true;
                }
            });
        }

        @Override
        public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent event) {
            // x is taken relative to the RecyclerView and compared with the row width. This lines
            // up when rows start at its left edge: with a row 1000 wide and a more button 120
            // wide, touches below x 880 count as row touches.
            View child = rv.findChildViewUnder(event.getX(), event.getY());
            boolean intercepted;
            // Touches over the "more" button are left to the button itself
            if (child == null || child.findViewById(R.id.more) == null || event.getX() < child.getWidth() - child.findViewById(R.id.more).getWidth()) {
                intercepted = false;
                if (child != null) {
                    if (this.callback != null) {
                        intercepted = false;
                        // Every event under a row goes through the detector, so long presses are
                        // recognized even though only taps are reported here.
                        if (this.gestureDetector.onTouchEvent(event)) {
                            // The click fires only on the UP that completes a tap; down and move
                            // events merely feed the detector.
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                this.callback.onItemClick(child, rv.getChildAdapterPosition(child));
                            }

                            // Intercepting consumes the tap so the row's own views do not also
                            // react to it.
                            intercepted = true;
                        }
                    }
                }
            } else {
                Log.e(TAG, "Click over button??");
                intercepted = false;
            }

            return intercepted;
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }

    /**
     * One task is started per text change or key event. Each fetches completions for its own query
     * and then refills the shared suggestions list.
     */
    private class SuggestionTask extends AsyncTask<String, Void, String> {
        private final String query;
        /**
         * Stays null when the query is empty or the fetch fails; onPostExecute then leaves the
         * dropdown as it was.
         */
        private JSONArray results = null;

        public SuggestionTask(String text) {
            query = text;
        }

        /**
         * The varargs are unused; the query comes from the constructor.
         */
        @Override
        protected String doInBackground(String... values) {
            // Spaces become '+', and Uri.encode keeps '+' unescaped: "lo fi" is sent as lo+fi.
            String text = query.replaceAll(" ", "+");
            // Only an empty query can be empty here, since replacing spaces never removes
            // characters.
            if (TextUtils.isEmpty(text)) {
                return "Executed";
            }
            // Requests completions in English from the YouTube data source of the suggestion
            // service.
            String url = "https://suggestqueries.google.com/complete/search?hl=en&ds=yt&client=youtube&q=" + Uri.encode(text, "+");
            results = fetchJsonArray(url);
            return "Executed";
        }

        /**
         * Runs on the UI thread. It expects element 1 to be an array of arrays and takes the first
         * string of each, so [q, [[x, ...], [y, ...]]] yields x and y.
         */
        @Override
        protected void onPostExecute(String result) {
            if (results == null) {
                Log.e(TAG, "object is null");
                return;
            }

            // A new adapter is built over the shared list before that list is cleared and
            // refilled.
            ArrayAdapter<String> suggestionsAdapter = new ArrayAdapter<String>(GalrivikSearchActivity.this,
                    android.R.layout.simple_list_item_1, GalrivikSearchActivity.this.suggestions);
            GalrivikSearchActivity.this.suggestions.clear();
            try {
                // If element 1 is missing or not an array, the JSONException is logged and the
                // list stays empty.
                JSONArray finalArray = results.getJSONArray(1);
                Log.d(TAG, "Array = " + results.toString());
                if (finalArray != null) {
                    for (int i = 0; i < finalArray.length(); i++) {
                        // An entry that is not an array throws and stops the loop; entries added
                        // before it are kept.
                        JSONArray entry = finalArray.getJSONArray(i);
                        GalrivikSearchActivity.this.suggestions.add(entry.getString(0));
                        Log.d(TAG, "Found item = " + finalArray.getString(i));
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "Error = " + e.toString());
            }

            // Threshold 1 is restored, so an empty box no longer opens the dropdown after history
            // was shown.
            GalrivikSearchActivity.this.searchBox.setAdapter(suggestionsAdapter);
            GalrivikSearchActivity.this.searchBox.setThreshold(1);
            suggestionsAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

    }
}
