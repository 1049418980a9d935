/*
 * NONE never keeps a played ad, START keeps it once play starts, and VIEW_THROUGH keeps it after a
 * full view.
 */
package com.elvovia.ad.internal.ad;

/**
 * When a played ad is kept in the cache for good.
 */
public enum ViewThroughPolicy {
    NONE,
    START,
    VIEW_THROUGH
}
