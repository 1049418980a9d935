/*
 * Each BeaconSpec names one of these events to say when its URL is requested.
 */
package com.elvovia.ad.internal.ad.beacon;

/**
 * Ad events that trigger the ad's URL beacons.
 */
public enum BeaconEvent {
    LOADED,
    IMPRESSION,
    VIEWABLE_IMPRESSION,
    CLICK_BEACON,
    PAUSE,
    RESUME,
    REWIND,
    VT_100,
    CLOSE,
    ERROR
}
