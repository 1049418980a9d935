// Stand-in for the viewability tracking library: the options the SDK sets by field name.
package com.moat.analytics.mobile.fiv;

public final class MoatOptions {
    public boolean autoTrackGMAInterstitials;
    public boolean disableAdIdCollection;
    public boolean disableLocationServices;
    public boolean loggingEnabled;
}
