/*
 * A mutable holder; for example, where two areas with priority 1 and 5 overlap, a click there goes
 * to the area with priority 5.
 */
package com.elvovia.ad.internal.ad.custom_layout;

/**
 * A clickable area of a custom layout, in layout units; the highest priority wins where areas
 * overlap.
 */
public final class HitArea {
    public Condition condition;
    public int x;
    public int y;
    public int width;
    public int height;
    public int priority;
    public LayoutAction action;
}
