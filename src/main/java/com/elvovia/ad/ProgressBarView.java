/*
 * Keeps the last position and duration from onTimeUpdate and asks for a redraw. onDraw turns their
 * ratio into the width of a filled rectangle that starts at the left edge.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.elvovia.ad.internal.ad.custom_layout.ProgressBarConfig;

/**
 * A custom layout's progress bar: a solid bar in the configured color that fills the view from the
 * left as far as the movie has played.
 */
class ProgressBarView extends View implements SizeListener {
    private final Paint paint = new Paint();
    private int positionMs = 0;
    private int durationMs = 0;

    ProgressBarView(final Context context, final AssetCache assetCache, final ProgressBarConfig config) {
        super(context);
        paint.setColor(config.color);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public final void onTimeUpdate(final int positionMs, final int durationMs) {
        this.positionMs = positionMs;
        this.durationMs = durationMs;
        invalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // With no known duration, including 0 before the first update, nothing is drawn, which
        // also avoids dividing by zero.
        if (durationMs <= 0) {
            return;
        }
        // Clamped to 0..1, so a position past the end just fills the view; e.g. 2500 of 10000 ms
        // in a 400 px wide view draws 100 px.
        final float progress = Math.max(0f, Math.min(1f, (float) positionMs / durationMs));
        canvas.drawRect(0, 0, getWidth() * progress, getHeight(), paint);
    }
}
