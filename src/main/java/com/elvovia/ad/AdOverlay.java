/*
 * An Android view can have only one parent, and addView throws when it already has one, so every
 * path here first goes through ViewUtil2.removeFromParent. The movie view reference itself never
 * changes.
 */
package com.elvovia.ad;

import android.view.ViewGroup;

/**
 * Holds the movie view of a shown ad and moves it between the inline custom layout and the
 * full-screen views. A view is taken from its old parent before it is added to the new one.
 */
final class AdOverlay {
    final AdViewBase2 movieView;

    AdOverlay(final AdViewBase2 movieView) {
        this.movieView = movieView;
    }

    /**
     * Puts the movie view into the inline layout, which places it as its MOVIE element.
     */
    final void attachLayout(final CustomLayoutView layout) {
        layout.movieView = movieView;
        addMovieView(layout);
    }

    final void addMovieView(final MovieContainer container) {
        ViewUtil2.removeFromParent(movieView);
        container.addMovieView(movieView);
    }

    /**
     * Used when the movie view is shown alone, as AdViewBase does with its fitted size.
     */
    final void attach(final ViewGroup parent, final ViewGroup.LayoutParams params) {
        ViewUtil2.removeFromParent(movieView);
        parent.addView(movieView, params);
    }
}
