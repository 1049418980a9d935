/*
 * Each creative is driven through load, then show, then release, and can be asked for the layout
 * that carries the sound button.
 */
package com.elvovia.ad;

import android.widget.FrameLayout;

/**
 * A creative shown by AdController over or beside its movie: the HTML ad, the image ad or the
 * install dialog.
 */
interface AdView {

    // Prepares the creative; show does nothing before it has run.
    void load();

    void show();

    // Takes the creative off the screen.
    void release();

    // The layout that holds the sound button, or null when there is none.
    FrameLayout getLayout();
}
