/*
 * Plugs Palette colour extraction into Picasso loading. transform computes a Palette for each
 * loaded bitmap, caches it, and returns the same bitmap unchanged. Views then fetch the colours
 * with getPalette, passing the displayed bitmap.
 */
package com.eltaza.otrapp2.views.palette;

import android.graphics.Bitmap;
import android.support.v7.graphics.Palette;

import com.squareup.picasso.Transformation;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * {@link android.support.v7.graphics.Palette} transformation.
 * <p/>
 * Integration between {@link com.squareup.picasso.Picasso} and {@link
 * android.support.v7.graphics.Palette}.
 *
 */
public final class PaletteTransformation implements Transformation {

    private static final PaletteTransformation INSTANCE = new PaletteTransformation();
    /**
     * Weak keys let an entry vanish once its bitmap is no longer strongly referenced elsewhere.
     * The map is synchronized because Picasso runs transformations off the main thread while
     * getPalette may be called from it.
     */
    private static final Map<Bitmap, Palette> palettes =
            Collections.synchronizedMap(new WeakHashMap<Bitmap, Palette>());

    public static PaletteTransformation getInstance() {

        return INSTANCE;
    }

    private PaletteTransformation() {

        // No instances.
    }

    @Override
    public final Bitmap transform(final Bitmap source) {

        try {
            // If palette generation throws, no entry is stored and getPalette returns null for
            // that bitmap.
            palettes.put(source, Palette.from(source).generate());
        } catch (Exception ignored) {}
        // Returning the source itself keeps the bitmap that was used as the map key as the one
        // Picasso delivers, so getPalette can find it.
        return source;
    }

    @Override
    public final String key() {

        // Picasso adds this key to its cache key, and an empty key gives every request using this
        // transformation the same suffix.
        return "";
    }

    public static Palette getPalette(final Bitmap bitmap) {

        // Returns null when the bitmap was never transformed, generation failed or the entry has
        // been dropped.
        return palettes.get(bitmap);
    }
}
