package com.elvovia.ad;

/**
 * Told when the movie of a view with a click action is clicked.
 */
interface ClickListener {
    void onClick();
}
