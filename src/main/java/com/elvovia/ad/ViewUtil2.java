/*
 * Static helpers for the ad overlay. The visibility checks read system services and view geometry.
 * The three corner buttons are plain colored TextViews from createButton. Each click forwards to
 * the AdController and sends any exception to ErrorReporter, so a click never throws into the UI.
 * The sound button rebuilds itself through setupSoundButton, and the other helpers create, place,
 * fade in, detach and recycle views.
 */
package com.elvovia.ad;

import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvovia.ad.internal.CachedFile;
import com.elvovia.ad.internal.ad.AdResource;
import com.elvovia.ad.internal.ad.creative.layout.ButtonPosition;

/**
 * View helpers: visibility checks, the overlay buttons with their layout params, and view
 * creation and removal.
 */
final class ViewUtil2 {

    // Button looks: no art, a solid color with a word; each state has its own color.
    private static final int REDIRECT_COLOR = 0xFF1565C0;
    private static final int CLOSE_COLOR = 0xFF424242;
    private static final int SOUND_ON_COLOR = 0xFF2E7D32;
    private static final int SOUND_OFF_COLOR = 0xFFC62828;
    /**
     * Scale-independent pixels, so the label follows the user's font size setting.
     */
    private static final int BUTTON_TEXT_SP = 12;

    /**
     * No instances; every member is static.
     */
    private ViewUtil2() {
    }

    /**
     * True when the screen is on and unlocked and the view and all its ancestors are visible.
     */
    static boolean isContextViewable(Context context, View view) {
        // A missing PowerManager or KeyguardManager skips that check instead of counting as
        // hidden.
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null && !powerManager.isScreenOn()) {
            return false;
        }
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // A locked screen counts as not viewable even when the view itself is shown.
        if (keyguardManager != null && keyguardManager.inKeyguardRestrictedInputMode()) {
            return false;
        }
        // isShown looks only at visibility flags, not at bounds or overlap, so a view scrolled off
        // screen can still pass.
        return view.isShown();
    }

    /**
     * Same check as isContextViewable: the view can be seen on the screen.
     */
    static boolean isOnScreen(Context context, View view) {
        // Any change to isContextViewable changes this check as well.
        return isContextViewable(context, view);
    }

    /**
     * The area in pixels of the part of the view that is visible on the screen, 0 when none is.
     */
    static int getVisibleArea(View view) {
        Rect rect = new Rect();
        // False when no part of the view is visible; the rect is then not used.
        if (!view.getGlobalVisibleRect(rect)) {
            return 0;
        }
        // The rect is already clipped by the ancestors, e.g. a 300x250 view half scrolled out
        // gives 300*125 = 37500.
        return rect.width() * rect.height();
    }

    /**
     * True when at least minArea pixels of the view are visible.
     */
    static boolean isAreaVisible(View view, int minArea) {
        // E.g. minArea 37500 needs half of a 300x250 view visible; minArea 0 always passes, even
        // for a hidden view.
        return getVisibleArea(view) >= minArea;
    }

    /**
     * The top-right button: "Learn more", a click on the ad at the movie's current position.
     */
    static View createTopRightView(final Context context, final MovieAdView movieAdView, final AdController controller) {
        // Only label and color are set here; size and position come from the layout params the
        // caller adds it with.
        TextView button = createButton(context, "Learn more", REDIRECT_COLOR);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The position is read at click time, not when the button is built.
                    controller.onAdClick(movieAdView.getCurrentPosition());
                } catch (Throwable t) {
                    // Any error from the controller or the view is reported and swallowed, so the
                    // click handler never throws.
                    ErrorReporter.reportError(t);
                }
            }
        });
        return button;
    }

    /**
     * The top-left button: "Close", which closes the ad.
     */
    static View createTopLeftView(final Context context, final MovieAdView movieAdView, final AdController controller) {
        TextView button = createButton(context, "Close", CLOSE_COLOR);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Same pattern as the top-right button: the position is read on click and
                    // errors are only reported.
                    controller.handleClose(movieAdView.getCurrentPosition());
                } catch (Throwable t) {
                    ErrorReporter.reportError(t);
                }
            }
        });
        return button;
    }

    /**
     * The bottom-right layout holding the sound button.
     */
    static FrameLayout createBottomRightView(Context context, AdController controller) {
        // The layout is the button's fixed slot; setupSoundButton replaces its only child each
        // time it runs.
        FrameLayout layout = new FrameLayout(context);
        setupSoundButton(context, layout, controller);
        return layout;
    }

    /**
     * Puts into layout the sound button for the controller's current setting; a click turns the
     * sound the other way and the button is built again.
     */
    static void setupSoundButton(final Context context, final FrameLayout layout, final AdController controller) {
        // Read once and captured by the listener, so a click always asks for the opposite of what
        // the button shows.
        final boolean enabled = controller.soundEnabled.get();
        TextView button = createButton(context, enabled ? "Sound on" : "Sound off",
                enabled ? SOUND_ON_COLOR : SOUND_OFF_COLOR);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // E.g. a "Sound on" button asks for false, and the layout goes along for the
                    // rebuilt button.
                    controller.setSoundEnabledWithLayout(!enabled, layout);
                } catch (Throwable t) {
                    ErrorReporter.reportError(t);
                }
            }
        });
        // Cleared first, so repeated calls leave exactly one button, which fills the layout.
        layout.removeAllViews();
        layout.addView(button, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Removes every view from the container.
     */
    static void clearViews(FrameLayout container) {
        container.removeAllViews();
    }

    /**
     * The shared look of every overlay button: a centered white label at BUTTON_TEXT_SP on a solid
     * background, with no image.
     */
    private static TextView createButton(Context context, String label, int color) {
        TextView button = new TextView(context);
        button.setText(label);
        button.setTextColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, BUTTON_TEXT_SP);
        button.setGravity(Gravity.CENTER);
        button.setBackgroundColor(color);
        return button;
    }

    /**
     * Params for a size x size button in a FrameLayout, placed at the given corner of the area
     * from (0, 0) to (right, bottom), margin pixels in from its edges.
     */
    static ViewGroup.LayoutParams createOverlayButtonLayoutParams(ButtonPosition position, int size, int margin, int right, int bottom) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        // Top-left gravity turns the margins into absolute offsets from the area's corner, which
        // is how the right and bottom corners are reached.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        switch (position) {
            case TOP_LEFT:
                params.leftMargin = margin;
                params.topMargin = margin;
                break;
            case TOP_RIGHT:
                // E.g. right 1080, size 96 and margin 24 give leftMargin 960, so the button ends
                // 24 px from the right edge.
                params.leftMargin = right - size - margin;
                params.topMargin = margin;
                break;
            case BOTTOM_RIGHT:
                params.leftMargin = right - size - margin;
                // The same for the vertical offset, measured from bottom.
                params.topMargin = bottom - size - margin;
                break;
        }
        return params;
    }

    /**
     * Params for a size x size button inside a WebView (an AbsoluteLayout) of width x height,
     * placed at the given corner.
     */
    static ViewGroup.LayoutParams createButtonLayoutParams(ButtonPosition position, int size, int width, int height) {
        // Starting at 0 puts TOP_LEFT flush with the corner; unlike
        // createOverlayButtonLayoutParams there is no margin.
        int x = 0;
        int y = 0;
        switch (position) {
            case TOP_LEFT:
                break;
            case TOP_RIGHT:
                x = width - size;
                break;
            case BOTTOM_RIGHT:
                // E.g. a 320x480 view with size 48 puts the button at (272, 432), flush with the
                // bottom-right corner.
                x = width - size;
                y = height - size;
                break;
        }
        return new AbsoluteLayout.LayoutParams(size, size, x, y);
    }

    /**
     * A fade-in for a view being shown.
     */
    static Animation createShowAnimation() {
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        // 300 ms from fully transparent to fully opaque; the animation is only built here, not
        // started.
        animation.setDuration(300);
        return animation;
    }

    /**
     * Detaches the view from its parent; a null view or one without a parent is left alone.
     */
    static void removeFromParent(@Nullable View view) {
        if (view == null) {
            return;
        }
        ViewParent parent = view.getParent();
        // A parent that is not a ViewGroup is left alone too.
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }

    /**
     * Detaches the image view and recycles its bitmap, so nothing draws it afterwards.
     */
    static void recycleImageView(@Nullable ImageView imageView) {
        if (imageView == null) {
            return;
        }
        // Detached first, so no parent draws the view while its bitmap goes away.
        removeFromParent(imageView);
        Drawable drawable = imageView.getDrawable();
        // The drawable is cleared before the recycle, so the ImageView holds no reference to a
        // recycled bitmap.
        imageView.setImageDrawable(null);
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            // A bitmap that is already recycled is skipped; drawables other than BitmapDrawable
            // are only detached from the view.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /**
     * An image view showing the cached image of the resource, or null when the file is not fully
     * cached or cannot be decoded.
     */
    @Nullable
    static ImageView createImageView(Context context, AssetCache assetCache, AdResource resource) {
        // Unlike ViewUtil.createAssetView, resource goes to getEntry as is and adjustViewBounds is
        // not set.
        CachedFile entry = assetCache.getEntry(resource);
        if (entry == null || !entry.isFullyCached()) {
            return null;
        }
        // A decode failure comes back in the Result, and null is returned instead of an exception.
        Result<Bitmap> bitmap = BitmapFactoryUtil.decodeFile(entry);
        if (!bitmap.success) {
            return null;
        }
        ImageView imageView = new ImageView(context);
        imageView.setImageBitmap(bitmap.value);
        return imageView;
    }

    /**
     * A text view with the text, gravity and color, in a width x height box; without fixedBox
     * the box is as wide as its text.
     */
    static TextView createTextView(Context context, String text, int width, int height, int gravity, int color, boolean fixedBox) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setGravity(gravity);
        textView.setTextColor(color);
        // Plain ViewGroup params: the height is always the given value, and without fixedBox the
        // width wraps the text, e.g. width 200 is then ignored.
        textView.setLayoutParams(new ViewGroup.LayoutParams(
                fixedBox ? width : ViewGroup.LayoutParams.WRAP_CONTENT, height));
        return textView;
    }

    /**
     * The color of a "#RRGGBB" or "#AARRGGBB" string as an int; a missing or unreadable color is
     * black.
     */
    static int toColor(@Nullable String color) {
        if (color == null) {
            // Black is the fallback for null and for bad input alike.
            return Color.BLACK;
        }
        try {
            // Anything parseColor rejects, e.g. "#12", throws IllegalArgumentException, caught
            // below.
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return Color.BLACK;
        }
    }
}
