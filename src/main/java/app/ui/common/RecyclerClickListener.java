package app.ui.common;

import com.zenmedor.galrivik.GalrivikSearchActivity;

/**
 * Taps on the rows of a RecyclerView, by adapter position: the search screen's callback, under the
 * name the pages use.
 */
public interface RecyclerClickListener extends GalrivikSearchActivity.ItemClickCallback {
}
