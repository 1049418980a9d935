// Stand-in for the viewability tracking library (not served by any registry): only the members
// that MoatTrackerBridge calls, recording what it is told so a run can see it.
package com.moat.analytics.mobile.fiv;

import android.app.Application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The library's entry point; records each start and every tracker call in {@link #log}. */
public final class MoatAnalytics {
    private static final MoatAnalytics INSTANCE = new MoatAnalytics();

    /** What the library was told, one line per call, in order. */
    public static final List<String> log = Collections.synchronizedList(new ArrayList<String>());

    public MoatOptions options;

    public static MoatAnalytics getInstance() {
        return INSTANCE;
    }

    public void start(MoatOptions options, Application application) {
        this.options = options;
        log.add("start disableLocationServices=" + options.disableLocationServices);
    }
}
