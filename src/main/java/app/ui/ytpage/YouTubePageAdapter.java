/*
 * Shows a list of media descriptions as RecyclerView rows with title, description, optional
 * duration, album art and a "more" button that reports to an ItemClickListener. The item list is
 * guarded by a lock and changes through addItems, removeItem, and replaceItems or its wrapper
 * setBrowserItems. setCurrentItem moves the highlight by refreshing the old and new rows. Album
 * art is requested on each bind and posted to the UI thread. It is applied only if the row still
 * holds the same media id. getItemViewType returns the item type for every position, and
 * onCreateViewHolder builds an ad row for any other type.
 */
package app.ui.ytpage;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.galrivik.media.AlbumArtRetriever;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.zenmedor.galrivik.R;

import java.util.ArrayList;
import java.util.List;

public class YouTubePageAdapter extends RecyclerView.Adapter<YouTubePageAdapter.BaseHolder> {

    private static final String TAG = "Galrivik_YTPageAdapter";

    /**
     * View type values returned by getItemViewType and checked in onCreateViewHolder.
     */
    private final int viewTypeItem = 1;
    private final int viewTypeAd = 2;

    /**
     * The item passed to onMoreClick is looked up by id at click time, so it can be null if the
     * row's item has left the list.
     */
    public interface ItemClickListener {
        void onMoreClick(MediaDescriptionCompat item, View view);
    }

    private final ItemClickListener clickListener;
    private final ArrayList<MediaDescriptionCompat> items = new ArrayList<>();  // items to show
    /**
     * Guards every read and write of items; the flag fields and currentMediaId are assigned
     * outside it.
     */
    private final Object lock = new Object();   // for thread safety while track item add/remove

    /**
     * Empty means no row is highlighted; bindItem compares it with each item's media id.
     */
    private String currentMediaId = "";

    private boolean showMoreButtons = true;
    /**
     * When true, the "more" button is hidden on positions 0 and 1.
     */
    private boolean compactFirstItems = false;

    /**
     * Supplies resources, the UI thread for art updates and the context for art retrieval.
     */
    private Activity activity = null;

    public YouTubePageAdapter(Activity activity, ItemClickListener listener, boolean showMore) {
        this.activity = activity;
        showMoreButtons = showMore;
        clickListener = listener;
        compactFirstItems = false;
        currentMediaId = "";
    }

    /**
     * Linear scan returning the first index whose media id matches; null entries are skipped, and
     * an empty or null id gives -1.
     */
    private int indexOfId(String mediaId) {
        if (TextUtils.isEmpty(mediaId)) {
            return -1;
        }
        synchronized (lock) {
            for (int index = 0; index < items.size(); index++) {
                if (items.get(index) == null) {
                    continue;
                }
                if (mediaId.equals(items.get(index).getMediaId())) {
                    return index;
                }
            }
        }
        return -1;
    }

    /**
     * Same scan as indexOfId, returning the item instead of its index.
     */
    private MediaDescriptionCompat findItem(String mediaId) {
        if (TextUtils.isEmpty(mediaId)) {
            return null;
        }
        synchronized (lock) {
            for (int index = 0; index < items.size(); index++) {
                if (items.get(index) == null) {
                    continue;
                }
                if (mediaId.equals(items.get(index).getMediaId())) {
                    return items.get(index);
                }
            }
        }
        return null;
    }

    /**
     * A null bitmap is still set, which clears the image; it is only logged. Exceptions are
     * logged, not thrown.
     */
    private static void applyBitmap(Bitmap bmp, MediaItemHolder holder) {
        try {
            if (bmp == null) {
                Log.e(TAG, "updateViewHolder: null bmp retrieved");
            }
            holder.logoView.setImageBitmap(bmp);
        } catch (Exception exc) {
            Log.e(TAG, "updateViewHolder:  exception while setting image bitmap = " + exc.toString());
        }
    }

    private void postBitmap(MediaItemHolder holder, Bitmap bmp, String mediaId) {
        // The art callback may arrive off the UI thread, so the view update is posted to it. A
        // row rebound to another item meanwhile keeps the art of its new item.
        activity.runOnUiThread(() -> {
            // holder.mediaId is replaced on every bind, so a mismatch means the row now shows
            // another item.
            if (TextUtils.equals(mediaId, holder.mediaId))
                applyBitmap(bmp, holder);
        });
    }

    /**
     * Fills one row; any exception is logged and can leave the row partly bound.
     */
    private void bindItem(MediaItemHolder holder, int position) {
        try {
            MediaDescriptionCompat item = getItem(position);
            // getItem returns null for a position outside the list.
            if (item == null) {
                Log.e(TAG, "updateViewHolder: item is null at position = " + position);
                return;
            }
            holder.titleView.setText(item.getTitle());
            holder.artistView.setText(item.getDescription());
            // setup for duration
            String durationStr = "";
            Bundle extras = item.getExtras();
            if (extras != null) {
                // A missing key yields null, which isEmpty treats like an empty string, hiding the
                // duration view.
                durationStr = extras.getString("GALRIVIK_MEDIA_DURATION_TAG");
            }
            if (TextUtils.isEmpty(durationStr)) {
                holder.durationView.setVisibility(View.GONE);
            } else {
                holder.durationView.setVisibility(View.VISIBLE);
                holder.durationView.setText(durationStr);
            }
            // highlight
            if (currentMediaId.equals(item.getMediaId())) {
                holder.setHighlighted(true);
            } else {
                holder.setHighlighted(false);
            }
            // Set before the art request so that a callback, even one that runs at once, finds the
            // id already matching.
            holder.setMediaId(item.getMediaId());
            // retrieve bitmap
            AlbumArtRetriever.retrieveAlbumArt(activity, item,
                    (Bitmap bmp) -> postBitmap(holder, bmp, item.getMediaId()));
            // setup for more button
            if ((showMoreButtons == false)
                    || (compactFirstItems && ((position == 0) || (position == 1)))) {
                holder.moreView.setVisibility(View.GONE);
            } else {
                holder.moreView.setVisibility(View.VISIBLE);
            }
        } catch (Exception exc) {
            Log.e(TAG, "updateViewHolder: Exception on updateViewHolder = " + exc.toString());
        }
    }

    /**
     * Appends to the end; an empty list returns without notifying. Example: 5 items plus 3 new
     * ones notify an insert of 3 at position 5.
     */
    public void addItems(List<MediaDescriptionCompat> newItems) {
        if (newItems.size() == 0) {
            return;
        }
        int positionStart = 0;
        synchronized (lock) {
            positionStart = items.size();
            items.addAll(newItems);
        }
        // Notified outside the lock, using the start index captured inside it.
        notifyItemRangeInserted(positionStart, newItems.size());
    }

    /**
     * Out-of-range positions give null instead of throwing.
     */
    public MediaDescriptionCompat getItem(int position) {
        synchronized (lock) {
            if ((position < 0) || (position >= items.size())) {
                return null;
            }
            return items.get(position);
        }
    }

    public int getCount() {
        synchronized (lock) {
            return items.size();
        }
    }

    @Override // RecyclerView.Adapter
    public int getItemCount() {
        synchronized (lock) {
            return items.size();
        }
    }

    @Override // RecyclerView.Adapter
    public int getItemViewType(int position) {
        // Every position gets the item type here.
        synchronized (lock) {
            return viewTypeItem;
        }
    }

    @Override // RecyclerView.Adapter
    public void onBindViewHolder(BaseHolder holder, int position) {
        // Rows are told apart by holder class; an ad row requests a fresh ad on every bind.
        if (holder instanceof MediaItemHolder) {
            bindItem((MediaItemHolder)holder, position);
        } else {
            ((AdHolder)holder).refreshAd();
        }
    }

    @Override // RecyclerView.Adapter
    public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == viewTypeItem) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.medialist_layout_listview, parent, false);
            // The holder applies the flags once when created; bindItem sets the button visibility
            // again on every bind.
            return new MediaItemHolder(view, showMoreButtons, compactFirstItems);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.medialist_layout_advertisement, parent, false);
            return new AdHolder(activity, view);
        }
    }

    @Override // RecyclerView.Adapter
    public void onViewRecycled(BaseHolder holder) {
        super.onViewRecycled(holder);
        if (holder != null) {
            // Clears the art so a reused row does not show the previous image while new art loads.
            holder.recycle();
        }
    }

    /**
     * Removes the first entry whose media id matches; nothing changes if none does. The removal is
     * notified while still holding the lock.
     */
    public void removeItem(MediaDescriptionCompat item) {
        synchronized (lock) {
            int indexToDelete = -1;
            for (int index = 0; index < items.size(); index++) {
                if (items.get(index) == null) {
                    continue;
                }
                if (item.getMediaId().equals(items.get(index).getMediaId())) {
                    indexToDelete = index;
                    break;
                }
            }
            if (indexToDelete != -1) {
                try {
                    items.remove(indexToDelete);
                    notifyItemRemoved(indexToDelete);
                } catch (Exception exc) {
                    Log.e(TAG, "removeItem: exception = " + exc.toString());
                }
            }
        }
    }

    /**
     * A null item clears the highlight. An item that is already current changes nothing. Otherwise
     * both the new and the old rows are rebound.
     */
    public void setCurrentItem(MediaDescriptionCompat item) {
        if (item == null) {
            Log.e(TAG, "setCurrentIndex: item is null");
            // The id is cleared only when the old item is still in the list.
            int oldIndex = indexOfId(currentMediaId);
            if (oldIndex >= 0) {
                currentMediaId = "";
                notifyItemChanged(oldIndex);
            }
        } else {
            if (item.getMediaId().equals(currentMediaId)) {
                Log.i(TAG, "no need to update current index.");
                return;
            }
            int newIndex = indexOfId(item.getMediaId());
            // Both indices are found before currentMediaId changes. Example: current id at index 2
            // and new id at index 5 rebind rows 5 and 2.
            int oldIndex = indexOfId(currentMediaId);
            currentMediaId = item.getMediaId();
            if (newIndex >= 0) {
                notifyItemChanged(newIndex);
            }
            if (oldIndex >= 0) {
                notifyItemChanged(oldIndex);
            }
        }
    }

    /**
     * Replaces the whole list and all display flags, then rebinds every row.
     */
    public void replaceItems(List<MediaDescriptionCompat> newItems, boolean aCompactFirstItems,
                             boolean showMore, String aCurrentMediaId) {
        synchronized (lock) {
            items.clear();
            items.addAll(newItems);
        }
        showMoreButtons = showMore;
        compactFirstItems = aCompactFirstItems;
        currentMediaId = aCurrentMediaId;
        notifyDataSetChanged();
    }

    /**
     * Row holding an ad view that stays hidden until an ad loads, is shown on load and is hidden
     * again on failure. An ad is requested when it is created and again on every bind.
     */
    public static class AdHolder extends BaseHolder {

        private AdView adView = null;

        private AdHolder(Context context, View view) {
            super(view);
            adView = view.findViewById(R.id.adView);
            adView.setVisibility(View.GONE);
            if (adView != null) {
                adView.setVisibility(View.GONE);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        adView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        Log.e(TAG, "onAdFailedToLoad: error = " + error);
                        adView.setVisibility(View.GONE);
                    }
                });
            }
            loadAd();
        }

        private void loadAd() {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }

        void refreshAd() {
            loadAd();
        }

        @Override // BaseHolder
        public void recycle() {
        }
    }

    /**
     * Common holder type; recycle is a hook that does nothing unless overridden.
     */
    static class BaseHolder extends RecyclerView.ViewHolder {

        BaseHolder(View itemView) {
            super(itemView);
        }

        public void recycle() {
        }

    }

    /**
     * Inner class so it can reach the adapter's activity, listener and findItem.
     */
    public class MediaItemHolder extends BaseHolder {

        private final ImageView logoView;
        private final TextView titleView;
        private final ImageView moreView;
        private final TextView artistView;
        private final TextView durationView;
        private final LinearLayout containerView;
        /**
         * Id of the item last bound to this row, used by the art check and the "more" click.
         */
        private String mediaId;

        private int resolveColor(int resId) {
            return YouTubePageAdapter.this.activity.getResources().getColor(resId);
        }

        /**
         * The item is resolved from mediaId at click time, not captured at bind time.
         */
        private void onMoreClicked(View view) {
            if (clickListener != null) {
                MediaDescriptionCompat item = findItem(mediaId);
                clickListener.onMoreClick(item, view);
            }
        }

        MediaItemHolder(View itemView, boolean showMoreButton, boolean compactFirstItem) {
            super(itemView);

            logoView = itemView.findViewById(R.id.logo);
            titleView = itemView.findViewById(R.id.label);
            moreView = itemView.findViewById(R.id.more);
            moreView.setColorFilter(resolveColor(R.color.more_btn_color_tint));
            artistView = itemView.findViewById(R.id.artist);
            durationView = itemView.findViewById(R.id.durationView);
            containerView = itemView.findViewById(R.id.container);

            if (showMoreButton == false) {
                moreView.setVisibility(View.GONE);
            }
            setHighlighted(false);
            moreView.setOnClickListener((View view) -> onMoreClicked(view));
        }

        /**
         * Both branches set the same text colours; only the background and the title's selected
         * state differ.
         */
        void setHighlighted(boolean isPlaying) {
            if (isPlaying) {
                titleView.setTextColor(resolveColor(R.color.playlist_item_title_color));
                artistView.setTextColor(resolveColor(R.color.playlist_item_artist_color));
                titleView.setSelected(true);
                containerView.setBackgroundColor(resolveColor(R.color.playlist_highlight));
            } else {
                titleView.setTextColor(resolveColor(R.color.playlist_item_title_color));
                artistView.setTextColor(resolveColor(R.color.playlist_item_artist_color));
                titleView.setSelected(false);
                containerView.setBackgroundColor(resolveColor(R.color.playlist_normal));
            }
        }

        public void setMediaId(String aMediaId) {
                mediaId = aMediaId;
        }

        @Override // BaseHolder
        public void recycle() {
            if (logoView != null) {
                logoView.setImageBitmap(null);
            }
        }
    }

    /**
     * Keeps only each item's description and hands it to replaceItems with the same flags.
     */
    public void setBrowserItems(List<MediaBrowserCompat.MediaItem> items, boolean aCompactFirstItems,
                                boolean showMore, String aCurrentMediaId) {
        ArrayList<MediaDescriptionCompat> newItems = new ArrayList<>();
        for (MediaBrowserCompat.MediaItem item : items) {
            newItems.add(item.getDescription());
        }
        replaceItems(newItems, aCompactFirstItems, showMore, aCurrentMediaId);
    }

}
