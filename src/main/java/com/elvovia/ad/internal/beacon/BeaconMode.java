/*
 * Two constants distinguishing the ad's normal placement from full screen.
 */
package com.elvovia.ad.internal.beacon;

/**
 * Screen mode a beacon is sent in: the ad in its normal place or in full screen.
 */
public enum BeaconMode {
    NORMAL,
    FULL_SCREEN
}
