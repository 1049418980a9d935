/*
 * Element and hit-area coordinates share these layout units, so 0 to width by 0 to height spans
 * the whole layout.
 */
package com.elvovia.ad.internal.ad.custom_layout;

import java.util.List;

/**
 * A custom layout: its size in layout units, its elements and its hit areas.
 */
public final class LayoutConfig {
    public int width;
    public int height;
    public List<ElementConfig> elements;
    public List<HitArea> hitAreas;
}
