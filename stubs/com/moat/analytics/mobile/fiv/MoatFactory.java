// Stand-in for the viewability tracking library: makes trackers that record what they are told.
package com.moat.analytics.mobile.fiv;

import android.view.View;

import java.util.Map;
import java.util.TreeMap;

/**
 * Unlike the real library's trackers, these measure nothing: each call only appends to
 * MoatAnalytics.log, and trackVideoAd succeeds for any non-null view.
 */
public final class MoatFactory {
    public static MoatFactory create() {
        return new MoatFactory();
    }

    public Tracker createCustomTracker(MoatPlugin plugin) {
        MoatAnalytics.log.add("createTracker " + plugin.getPartnerCode());
        return new Tracker();
    }

    /** A video tracker: each call is written to {@link MoatAnalytics#log}. */
    public static final class Tracker {
        private boolean tracking;

        public Boolean trackVideoAd(Map<String, String> parameters, Integer duration, View view) {
            tracking = view != null;
            MoatAnalytics.log.add("trackVideoAd " + new TreeMap<>(parameters) + " " + duration
                    + " " + (view == null ? null : view.getClass().getSimpleName()));
            return tracking;
        }

        public void dispatchEvent(MoatAdEvent event) {
            MoatAnalytics.log.add("event " + event + (tracking ? "" : " (not tracking)"));
        }

        public void setPlayerVolume(Double volume) {
            MoatAnalytics.log.add("volume " + volume);
        }

        public void stopTracking() {
            tracking = false;
            MoatAnalytics.log.add("stopTracking");
        }
    }
}
