/*
 * Two rectangles of the same nested Rect type: one for the picture and one for where clicks count.
 */
package com.elvovia.ad.internal.ad.creative.layout;

/**
 * Where an image creative's picture and its clickable area lie, in ad size units.
 */
public final class ImageAdConfig {

    public static final class Rect {
        public int x;
        public int y;
        public int width;
        public int height;
    }

    public Rect image;
    public Rect clickable;
}
