/*
 * Holds the sizes that place an ad view inside its container, turns them into FrameLayout
 * parameters, and picks the button configuration that matches an ad format. Insets and Placement
 * are plain immutable int holders. createLayoutParams takes size and near offsets from the
 * placement and derives the far margins from the container size and margin.
 */
package com.elvovia.ad;

import android.support.annotation.Nullable;
import android.widget.FrameLayout;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.creative.layout.ButtonConfig;

class AdViewLayout {

    private static String TAG = "com.elvovia.ad.l";

    // the size of the container.
    final Insets containerSize;
    // the location and size of the portion of the ad view that will hold the ad container view.
    final Placement placement;
    // the size of the margin between the border of the container view and the ad container view.
    final Insets margin;
    final Placement adSize;

    /**
     * Returns the buttonConfig of the creative's layout for the format. It returns null when the
     * creative is null, when that format's layout is absent, or when the format is not one of the
     * six cases handled here.
     */
    @Nullable
    static ButtonConfig selectButtonConfig(FiveAdFormat adFormat_, @Nullable final Ad.AdCreative creative) {

        if (creative == null) {
            return null;
        }

        final ButtonConfig outOptional;
        switch (adFormat_) {
            case INTERSTITIAL_LANDSCAPE:
                if (creative.interstitialLandscape != null) {
                    outOptional = creative.interstitialLandscape.buttonConfig;
                } else {
                    outOptional = null;
                }
                break;
            case INTERSTITIAL_PORTRAIT:
                if (creative.interstitialPortrait != null) {
                    outOptional = creative.interstitialPortrait.buttonConfig;
                } else {
                    outOptional = null;
                }
                break;
            case IN_FEED:
                if (creative.inFeed != null) {
                    outOptional = creative.inFeed.buttonConfig;
                } else {
                    outOptional = null;
                }
                break;
            case BOUNCE:
                if (creative.bounce != null) {
                    outOptional = creative.bounce.buttonConfig;
                } else {
                    outOptional = null;
                }
                break;
            case W320_H180:
                if (creative.w320h180 != null) {
                    outOptional = creative.w320h180.buttonConfig;
                } else {
                    outOptional = null;
                }
                break;
            case W300_H250:
                if (creative.w300h250 != null) {
                    outOptional = creative.w300h250.buttonConfig;
                } else {
                    outOptional = null;
                }
                break;
            default:
                return null;
        }

        return outOptional;
    }

    AdViewLayout(final Insets containerSize_, final Placement placement_, final Insets margin_, final Placement adSize_) {
        containerSize = containerSize_;
        placement = placement_;
        margin = margin_;
        adSize = adSize_;
    }

    /**
     * Width, height, left and top margins come straight from the placement. The right and bottom
     * margins subtract the placement offset and the margin from the container's left and top, read
     * as its width and height: with container (1080, 1920), placement at (40, 100) and margin (20,
     * 30), they are 1080 - 40 - 20 = 1020 and 1920 - 100 - 30 = 1790.
     */
    final FrameLayout.LayoutParams createLayoutParams() {
        FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(placement.width, placement.height);
        l.setMargins(placement.x, placement.y, containerSize.left - placement.x - margin.left, containerSize.top - placement.y - margin.top);
        return l;
    }

    static final class Insets {

        final int left;
        final int top;
        // The same two ints under the names callers read: x and width are left, y and height are top.
        final int x;
        final int y;
        final int width;
        final int height;

        Insets(final int left_, final int top_) {
            left = left_;
            top = top_;
            x = left_;
            y = top_;
            width = left_;
            height = top_;
        }
    }
    static final class Placement {

        final int x;
        final int y;
        final int width;
        final int height;

        Placement(int x_, int y_, int width_, int height_) {
            x = x_;
            y = y_;
            width = width_;
            height = height_;
        }
    }
}
