/*
 * start and end are boxed Integers, so either may be null when the type needs no such bound.
 */
package com.elvovia.ad.internal.ad.custom_layout;

/**
 * The playback time window of a condition; start and end are in ms.
 */
public final class TimeCondition {

    public enum Type {
        ALL_TIME,
        BEFORE_VIEW_THROUGH,
        AFTER_VIEW_THROUGH,
        START_END,
        START_MS_TO_BEFORE_VIEW_THROUGH
    }

    public Type type;
    public Integer start;
    public Integer end;
}
