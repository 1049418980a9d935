/*
 * A mutable pair of an event and the URL requested for it.
 */
package com.elvovia.ad.internal.ad.beacon;

/**
 * A URL to request on an ad event, or when a beacon link is reached.
 */
public final class BeaconSpec {
    public BeaconEvent event;
    public String url;
}
