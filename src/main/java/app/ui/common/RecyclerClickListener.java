package app.ui.common;

import android.view.View;

/**
 * Taps on the rows of a RecyclerView, by adapter position.
 */
public interface RecyclerClickListener {
    void onItemClick(View view, int position);

    void onItemLongClick(View view, int position);
}
