/*
 * An immutable pair of campaign and creative ints, with value equality so it can key hash maps and
 * sets.
 */
package com.elvovia.ad.internal.ad;

/**
 * Identifies an ad by its campaign and creative; equal ids mean the same ad.
 */
public final class AdId {
    public final int campaignId;
    public final int creativeId;

    public AdId(final int campaignId, final int creativeId) {
        this.campaignId = campaignId;
        this.creativeId = creativeId;
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof AdId)) {
            return false;
        }
        final AdId other = (AdId) o;
        return campaignId == other.campaignId && creativeId == other.creativeId;
    }

    @Override
    public int hashCode() {
        // Example: campaign 2, creative 5 gives 67, as does campaign 1, creative 36; equals still
        // tells such colliding ids apart.
        return 31 * campaignId + creativeId;
    }
}
