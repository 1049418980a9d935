/*
 * One server-sent pair of ad id and integer weight, both mutable.
 */
package com.elvovia.ad.internal.ad;

/**
 * The selection weight of one ad in a slot, as the server sends it.
 */
public final class AdLoadTimeEntry {
    public AdId adId;
    public int weight;
}
