/*
 * A mutable holder in which each corner has a DisplayTiming and a width ratio; for example, 0.1
 * makes the button a tenth of the container width.
 */
package com.elvovia.ad.internal.ad.creative.layout;

/**
 * When the three overlay buttons show, and each one's width as a fraction of the container width.
 */
public final class ButtonConfig {
    public DisplayTiming topLeftDisplay;
    public DisplayTiming topRightDisplay;
    public DisplayTiming bottomRightDisplay;
    public double topLeftRatio;
    public double topRightRatio;
    public double bottomRightRatio;
}
