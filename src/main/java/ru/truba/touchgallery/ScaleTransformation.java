/*
 * Picasso transformation that shrinks bitmaps to fit a box; key names the box, so results of
 * different sizes are cached apart.
 */
package ru.truba.touchgallery;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Scales an image down to fit in width x height, keeping its aspect ratio.
 */
public class ScaleTransformation implements Transformation {
    private final int width;
    private final int height;

    public ScaleTransformation(Context context, int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // The smaller ratio makes both sides fit: a 2000x1000 image in 500x500 gives min(0.25,
        // 0.5) = 0.25, so 500x250. A ratio of 1 or more returns the source, so images are never
        // enlarged.
        float scale = Math.min((float) width / source.getWidth(), (float) height / source.getHeight());
        if (scale >= 1) {
            return source;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(source, Math.max(1, Math.round(source.getWidth() * scale)),
                Math.max(1, Math.round(source.getHeight() * scale)), true);
        // Picasso requires the source to be recycled when a new bitmap is returned.
        source.recycle();
        return scaled;
    }

    @Override
    public String key() {
        return "scale-" + width + "x" + height;
    }
}
