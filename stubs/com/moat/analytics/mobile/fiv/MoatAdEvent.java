// Stand-in for the viewability tracking library: an event with its type, position and volume.
package com.moat.analytics.mobile.fiv;

public final class MoatAdEvent {
    public final MoatAdEventType type;
    public final Integer position;
    public final Double volume;

    public MoatAdEvent(MoatAdEventType type) {
        this(type, null, null);
    }

    public MoatAdEvent(MoatAdEventType type, Integer position) {
        this(type, position, null);
    }

    public MoatAdEvent(MoatAdEventType type, Integer position, Double volume) {
        this.type = type;
        this.position = position;
        this.volume = volume;
    }

    @Override
    public String toString() {
        return type + (position == null ? "" : " " + position) + (volume == null ? "" : " " + volume);
    }
}
