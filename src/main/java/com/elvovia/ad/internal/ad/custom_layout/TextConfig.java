/*
 * padding and textSize are boxed Integers, so null means not given, unlike the int fields, which
 * default to zero.
 */
package com.elvovia.ad.internal.ad.custom_layout;

/**
 * A text element: the text, its alignment, box, color (ARGB), padding and size in layout units.
 */
public final class TextConfig {

    public enum Gravity {
        CENTER,
        START,
        END
    }

    public String text;
    public Gravity gravity;
    public int width;
    public int height;
    public int color;
    public Integer padding;
    public Integer textSize;
}
