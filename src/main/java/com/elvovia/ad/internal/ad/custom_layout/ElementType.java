/*
 * Each value matches the Content field that ElementConfig sets for that kind of element.
 */
package com.elvovia.ad.internal.ad.custom_layout;

/**
 * Kind of a custom layout element.
 */
public enum ElementType {
    TEXT,
    IMAGE,
    MOVIE,
    HTML,
    ANIMATED_IMAGE,
    PROGRESS_BAR,
    COUNT_CIRCLE
}
