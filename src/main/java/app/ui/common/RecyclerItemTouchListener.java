package app.ui.common;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Turns taps and long presses on a RecyclerView's rows into RecyclerClickListener calls with the
 * row's adapter position. Touches are never consumed, so the row's own buttons still work, and a
 * tap on such a button is not also a tap on the row.
 */
public class RecyclerItemTouchListener implements RecyclerView.OnItemTouchListener {
    private final GestureDetector gestureDetector;
    private final RecyclerClickListener listener;

    public RecyclerItemTouchListener(Activity activity, final RecyclerView recyclerView, RecyclerClickListener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null)
                    RecyclerItemTouchListener.this.listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
        // A tap on a button of the row (such as its "more" button) is that button's own.
        if (child != null && gestureDetector.onTouchEvent(e)
                && !onButton(child, e.getX() - child.getLeft(), e.getY() - child.getTop()))
            listener.onItemClick(child, recyclerView.getChildAdapterPosition(child));
        return false;
    }

    private static boolean onButton(View view, float x, float y) {
        if (!(view instanceof ViewGroup))
            return false;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            View inner = group.getChildAt(i);
            if (inner.getVisibility() == View.VISIBLE && x >= inner.getLeft() && x < inner.getRight()
                    && y >= inner.getTop() && y < inner.getBottom()
                    && (inner.isClickable() || onButton(inner, x - inner.getLeft(), y - inner.getTop())))
                return true;
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
