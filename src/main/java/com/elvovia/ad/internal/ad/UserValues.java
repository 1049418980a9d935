/*
 * A mutable record whose key names the ad the change applies to; value matters only for UPDATE.
 */
package com.elvovia.ad.internal.ad;

/**
 * A server-sent change for one ad: UPDATE sets its load time (value, ms), REMOVE drops it.
 */
public final class UserValues {

    public enum Type {
        UPDATE,
        REMOVE
    }

    public Type type;
    public AdId key;
    public long value;
}
