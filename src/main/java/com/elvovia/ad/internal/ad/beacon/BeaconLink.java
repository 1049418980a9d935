/*
 * A mutable holder read by BeaconRequest. A playTimeMs at or below zero counts as reached from the
 * start, and viewableTimeMs is an unbroken wall-clock span.
 */
package com.elvovia.ad.internal.ad.beacon;

import java.util.List;

/**
 * A point on an ad's timeline where beacons are due: once playback reaches playTimeMs and the ad
 * has stayed at least viewableRatio visible for viewableTimeMs. Carries its timed beacon group and
 * its URL beacons.
 */
public final class BeaconLink {
    public int id;
    public long playTimeMs;
    public double viewableRatio;
    public long viewableTimeMs;
    public BeaconGroup group;
    public List<BeaconSpec> specs;
}
