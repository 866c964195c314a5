package app.ui.common;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.zenmedor.galrivik.GalrivikSearchActivity;

/**
 * The search screen's row-tap listener, under the name the pages use.
 */
public class RecyclerItemTouchListener extends GalrivikSearchActivity.RecyclerItemClickListener {
    public RecyclerItemTouchListener(Activity activity, RecyclerView recyclerView, RecyclerClickListener listener) {
        super(activity, recyclerView, listener);
    }
}
