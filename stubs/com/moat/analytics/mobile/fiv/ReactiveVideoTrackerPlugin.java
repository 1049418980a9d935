// Stand-in for the viewability tracking library: the video tracker plugin for a partner code.
package com.moat.analytics.mobile.fiv;

public final class ReactiveVideoTrackerPlugin implements MoatPlugin {
    private final String partnerCode;

    public ReactiveVideoTrackerPlugin(String partnerCode) {
        this.partnerCode = partnerCode;
    }

    @Override
    public String getPartnerCode() {
        return partnerCode;
    }
}
