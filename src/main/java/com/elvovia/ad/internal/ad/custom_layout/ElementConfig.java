/*
 * Describes one placed element and compares by value: equals and hashCode cover position, size,
 * zOrder, condition and content together. Condition and Content keep Object's identity equals and
 * hashCode, so those two parts match only for the same instance or when both are null.
 */
package com.elvovia.ad.internal.ad.custom_layout;

import java.util.Objects;

import com.elvovia.ad.internal.ad.AdResource;
import com.elvovia.ad.internal.ad.format_config.FormatConfig;

/**
 * One element of a custom layout: its box in layout units, its z order, when it shows and what it
 * holds.
 */
public final class ElementConfig {

    /** The element's content; only the field of its type is set. */
    public static final class Content {
        public ElementType type;
        public TextConfig text;
        public AdResource image;
        public Movie movie;
        /**
         * An HTML element reuses the FormatConfig type of HTML creatives.
         */
        public FormatConfig html;
        public ImageSequence animatedImage;
        public ProgressBarConfig progressBar;
        public CountCircleConfig countCircle;
    }

    /** The movie element's crop. */
    public static final class Movie {
        public CropRect cropRect;
    }

    public int x;
    public int y;
    public int width;
    public int height;
    public int zOrder;
    public Condition condition;
    public Content content;

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof ElementConfig)) {
            return false;
        }
        final ElementConfig other = (ElementConfig) o;
        // The primitive fields are compared first, so a mismatched box returns false before the
        // object comparisons run.
        return x == other.x && y == other.y && width == other.width && height == other.height
                && zOrder == other.zOrder && Objects.equals(condition, other.condition)
                && Objects.equals(content, other.content);
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes the ints and takes the hashCode of condition and content, which for
        // those classes is identity-based.
        return Objects.hash(x, y, width, height, zOrder, condition, content);
    }
}
