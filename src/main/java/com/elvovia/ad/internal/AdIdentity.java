/*
 * Carries one mutable ad id string, with nothing checked on assignment.
 */
package com.elvovia.ad.internal;

/**
 * The id of an ad instance, used to key a request's cache.
 */
public final class AdIdentity {
    public String adId;
}
