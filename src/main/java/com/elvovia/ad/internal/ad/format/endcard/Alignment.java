/*
 * Holds only MIDDLE_CENTER, which centres a part both vertically and horizontally.
 */
package com.elvovia.ad.internal.ad.format.endcard;

/**
 * Placement of an end card part within the card.
 */
public enum Alignment {
    MIDDLE_CENTER
}
