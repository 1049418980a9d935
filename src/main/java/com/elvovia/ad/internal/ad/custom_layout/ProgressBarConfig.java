/*
 * A single ARGB int, in the same form as the count circle's color.
 */
package com.elvovia.ad.internal.ad.custom_layout;

/**
 * A progress bar element: the bar's color (ARGB).
 */
public final class ProgressBarConfig {
    public int color;
}
