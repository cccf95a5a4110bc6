/*
 * A ScrollView that passes each scroll position change to one optional listener, after its own
 * handling.
 */
package plobalapps.android.baselib.customView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that tells a listener when it scrolls.
 */
public class PlobalScrollView extends ScrollView {

    /**
     * Gets the new horizontal and vertical offsets first, then the old ones, in pixels.
     */
    public interface ScrollViewListener {
        void onScrollChanged(int scrollX, int scrollY, int oldx, int oldy);
    }

    private ScrollViewListener scrollViewListener;

    public PlobalScrollView(Context context) {
        super(context);
    }

    public PlobalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Keeps only one listener: a later call replaces it, and null stops the callbacks.
     */
    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The super call comes first, so the ScrollView has updated before the listener hears of
        // it.
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(l, t, oldl, oldt);
        }
    }
}
