package com.zenmedor.galrivik;

import static com.zenmedor.galrivik.OnlineStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.media.MediaDescriptionCompat;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

import androidx.recyclerview.widget.RecyclerView;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import app.ui.ytpage.YouTubePageAdapter;

@RunWith(RobolectricTestRunner.class)
public class GalrivikSearchActivityTest {

    private static ActivityController<GalrivikSearchActivity> open() {
        Intent intent = new Intent().putExtra("KEY_VIDEOS_SEARCH", true);
        return Robolectric.buildActivity(GalrivikSearchActivity.class, intent).setup();
    }

    private static YouTubePageAdapter results(GalrivikSearchActivity activity) {
        return (YouTubePageAdapter) ((RecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter();
    }

    @Test
    public void searchListsMatchesWithNextPageBySwipeSuggestionsAndHistory() throws Exception {
        String[] names = new String[13];
        for (int i = 0; i < 12; i++) names[i] = String.format("Aurora Band - Song %02d", i + 1);
        names[12] = "Sand Riders - Desert Wind";
        try (OnlineStandIn standIn = new OnlineStandIn(names)) {
            RunningService.start();
            ActivityController<GalrivikSearchActivity> controller = open();
            GalrivikSearchActivity activity = controller.get();
            AutoCompleteTextView box = activity.findViewById(R.id.searchBox);

            // Typing asks for suggestions.
            box.setText("aurora b");
            waitFor(() -> box.getAdapter() != null && box.getAdapter().getCount() > 0
                    && "aurora band".equals(box.getAdapter().getItem(0)));

            // Submitting lists the first page; a swipe adds the next.
            box.setText("aurora band");
            box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            YouTubePageAdapter adapter = results(activity);
            waitFor(() -> adapter.getItemCount() == 10);
            MediaDescriptionCompat first = adapter.getItem(0);
            assertEquals("Song 01", first.getTitle().toString());
            assertEquals("Aurora Band", first.getDescription().toString());
            assertTrue(activity.findViewById(R.id.recycler_view).isShown());

            Field listener = SwipyRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipyRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipyrefreshlayout)))
                    .onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
            waitFor(() -> adapter.getItemCount() == 12);
            assertEquals("Song 12", adapter.getItem(11).getTitle().toString());

            // The query is kept and offered again on the next visit.
            controller.pause().stop().destroy();
            GalrivikSearchActivity again = open().get();
            AutoCompleteTextView againBox = again.findViewById(R.id.searchBox);
            waitFor(() -> againBox.getAdapter() != null && againBox.getAdapter().getCount() == 1);
            assertEquals("aurora band", againBox.getAdapter().getItem(0));
        }
    }
}
