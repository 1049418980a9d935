/*
 * Names the three corners that ButtonConfig configures; there is no bottom-left button.
 */
package com.elvovia.ad.internal.ad.creative.layout;

/**
 * Corner of an overlay button.
 */
public enum ButtonPosition {
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_RIGHT
}
