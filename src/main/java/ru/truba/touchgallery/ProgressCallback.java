/*
 * Picasso calls exactly one of the two methods when a load ends; both hide the bar, so it also
 * disappears on failure.
 */
package ru.truba.touchgallery;

import android.view.View;
import android.widget.ProgressBar;

import com.squareup.picasso.Callback;

/**
 * Picasso callback that hides the image's progress bar once loading ends, either way.
 */
public class ProgressCallback implements Callback {

    protected ProgressBar progressBar;

    public ProgressCallback(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    @Override
    public void onSuccess() {
        // A null bar is allowed, and then the callback does nothing.
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onError() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }
}
