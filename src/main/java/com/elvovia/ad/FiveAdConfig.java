package com.elvovia.ad;

import java.util.EnumSet;
import java.util.Set;

/**
 * The app's SDK settings: its app id and the ad formats it uses (all formats unless the app
 * removes some).
 */
public final class FiveAdConfig {
    public final String appId;
    public final Set<FiveAdFormat> formats = EnumSet.allOf(FiveAdFormat.class);

    public FiveAdConfig(String appId) {
        this.appId = appId;
    }
}
