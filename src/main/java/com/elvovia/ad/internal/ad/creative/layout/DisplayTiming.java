/*
 * ALL_TIME shows the button both before and after the view-through.
 */
package com.elvovia.ad.internal.ad.creative.layout;

/**
 * When an overlay button shows, relative to the view-through.
 */
public enum DisplayTiming {
    ALL_TIME,
    BEFORE_VIEW_THROUGH,
    AFTER_VIEW_THROUGH
}
