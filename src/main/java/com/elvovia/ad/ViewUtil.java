/*
 * Static helpers only; the private constructor prevents instances. createAssetView reads a cached
 * file through the asset cache and BitmapFactoryUtil. createLayoutParams and setGravity build the
 * FrameLayout params that size and place a view.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elvovia.ad.internal.CachedFile;
import com.elvovia.ad.internal.ad.AdResource;
import com.elvovia.ad.internal.ad.format.endcard.Alignment;

import java.util.Collection;

/**
 * View helpers for the end card: asset images, button sizes and placement.
 */
final class ViewUtil {
    private ViewUtil() {
    }

    /**
     * Sets each view's click listener to null, so none of them reacts to clicks any more.
     */
    static void unsetOnClickListeners(final Collection<View> views) {
        for (final View v : views) {
            v.setOnClickListener(null);
        }
    }

    /**
     * An image view of a cached asset, or null when the asset is missing, not fully cached or
     * cannot be decoded. The height follows the image's aspect ratio.
     */
    @Nullable
    static View createAssetView(final Context context, final AssetCache assetCache, @Nullable final AdResource resource) {
        if (resource == null) {
            return null;
        }
        final CachedFile file = assetCache.getEntry(resource);
        // A partly cached file is treated like a missing one, so a truncated file is never
        // decoded.
        if (file == null || !file.isFullyCached()) {
            return null;
        }
        final Result<Bitmap> bitmap = BitmapFactoryUtil.decodeFile(file);
        // A decode failure arrives in the Result, not as an exception; the caller only sees null.
        if (!bitmap.success) {
            return null;
        }
        final ImageView view = new ImageView(context);
        view.setAdjustViewBounds(true);
        view.setImageBitmap(bitmap.value);
        return view;
    }

    /**
     * Params for a button whose width is the given ratio of the shorter screen side; the height
     * follows the content.
     */
    static FrameLayout.LayoutParams createLayoutParams(final int width, final double ratio, final int height) {
        // Uses the shorter side so the width is the same in portrait and landscape; e.g. width
        // 1080, height 1920 and ratio 0.5 give 540 px, with the fraction cut off by the cast.
        return new FrameLayout.LayoutParams((int) (Math.min(width, height) * ratio),
                FrameLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Reads the vertical part (TOP, MIDDLE, BOTTOM) and the horizontal part (LEFT, CENTER, RIGHT)
     * from the alignment's name.
     */
    static void setGravity(final FrameLayout.LayoutParams params, final Alignment alignment) {
        // Placement rests on the constant names, e.g. TOP_LEFT gives TOP|LEFT; a name that starts
        // with neither TOP nor BOTTOM is centered vertically, and one that ends with neither LEFT
        // nor RIGHT is centered horizontally, so renaming a constant moves its view.
        final String name = alignment.name();
        int gravity;
        if (name.startsWith("TOP")) {
            gravity = Gravity.TOP;
        } else if (name.startsWith("BOTTOM")) {
            gravity = Gravity.BOTTOM;
        } else {
            gravity = Gravity.CENTER_VERTICAL;
        }
        if (name.endsWith("LEFT")) {
            gravity |= Gravity.LEFT;
        } else if (name.endsWith("RIGHT")) {
            gravity |= Gravity.RIGHT;
        } else {
            gravity |= Gravity.CENTER_HORIZONTAL;
        }
        params.gravity = gravity;
    }
}
