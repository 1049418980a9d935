/*
 * A single callback with no arguments: the listener learns that a tap missed, but not where it
 * landed.
 */
package com.elvovia.ad;

/**
 * Hears taps on a custom layout that hit none of its active hit areas.
 */
interface AdEventListener {
    void onMiss();
}
