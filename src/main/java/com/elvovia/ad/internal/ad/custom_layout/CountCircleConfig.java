/*
 * A single ARGB int, with alpha in the top byte.
 */
package com.elvovia.ad.internal.ad.custom_layout;

/**
 * A count circle element: the circle's color (ARGB).
 */
public final class CountCircleConfig {
    public int color;
}
