/*
 * Holds just the BeaconType, whose code identifies the beacon to the server.
 */
package com.elvovia.ad.internal.ad.beacon;

/**
 * The server beacon sent when a beacon link is reached.
 */
public final class BeaconGroup {
    public BeaconType type;
}
