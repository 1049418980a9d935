// Stand-in for the viewability tracking library: what a factory makes a tracker from.
package com.moat.analytics.mobile.fiv;

public interface MoatPlugin {
    String getPartnerCode();
}
