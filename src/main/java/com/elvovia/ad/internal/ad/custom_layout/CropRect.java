/*
 * A value type: equals and hashCode both use all four fields, so equal crops compare equal and
 * hash alike in sets and maps.
 */
package com.elvovia.ad.internal.ad.custom_layout;

/**
 * The part of the movie shown, in movie size units.
 */
public final class CropRect {
    public int x;
    public int y;
    public int width;
    public int height;

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof CropRect)) {
            return false;
        }
        final CropRect other = (CropRect) o;
        return x == other.x && y == other.y && width == other.width && height == other.height;
    }

    @Override
    public int hashCode() {
        // Combines the fields in the order x, y, width, height with multiplier 31; for example,
        // (1, 2, 3, 4) gives ((1*31+2)*31+3)*31+4 = 31810.
        return ((x * 31 + y) * 31 + width) * 31 + height;
    }
}
