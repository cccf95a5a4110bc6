/*
 * Item touch listener that intercepts nothing, so every touch goes on to the RecyclerView and its
 * rows. It holds no state.
 */
package plobalapps.android.baselib.customView;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

/**
 * Item touch listener of a list: it leaves every touch to the list's rows.
 */
public class RecyclerListListener implements RecyclerView.OnItemTouchListener {

    /**
     * The context is neither stored nor used.
     */
    public RecyclerListListener(Context context) {
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        // Because this is always false, the RecyclerView never sends this listener onTouchEvent
        // calls.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
