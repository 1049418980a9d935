/*
 * Width and height are plain ints defaulting to zero. Only FREE_SIZE counts as variable, so a null
 * type is not variable.
 */
package com.elvovia.ad.internal.ad;

/**
 * The size of an ad's creative.
 */
public final class AdSize {

    public enum AdSizeType {
        W320_H180,
        W640_H360,
        W300_H250,
        W600_H500,
        FREE_SIZE
    }

    public int width;
    public int height;
    public AdSizeType type;

    /**
     * True for a creative with no fixed size type.
     */
    public boolean isVariable() {
        return type == AdSizeType.FREE_SIZE;
    }
}
