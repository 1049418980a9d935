/*
 * Scans a custom layout's elements and reports whether any carries HTML content, stopping at the
 * first match.
 */
package com.elvovia.ad;

import android.support.annotation.Nullable;

import com.elvovia.ad.internal.ad.custom_layout.ElementConfig;
import com.elvovia.ad.internal.ad.custom_layout.ElementType;
import com.elvovia.ad.internal.ad.custom_layout.LayoutConfig;

/**
 * Tells whether a custom layout's content holds HTML.
 */
final class HtmlChecker {

    private HtmlChecker() {
    }

    /**
     * True when the layout has at least one HTML element.
     */
    static boolean containsHtml(@Nullable LayoutConfig content) {
        // A null layout or a null element list counts as holding no HTML.
        if (content == null || content.elements == null) {
            return false;
        }
        for (ElementConfig element : content.elements) {
            if (element.content != null && element.content.type == ElementType.HTML) {
                return true;
            }
        }
        return false;
    }
}
