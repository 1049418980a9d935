package com.elvovia.ad;

/**
 * The ad formats a slot can be loaded for; each has the int code used by the server and the
 * WebView pages.
 */
public enum FiveAdFormat {
    INTERSTITIAL_LANDSCAPE(1),
    INTERSTITIAL_PORTRAIT(2),
    IN_FEED(3),
    BOUNCE(4),
    W320_H180(5),
    W300_H250(6),
    CUSTOM_LAYOUT(7),
    VIDEO_REWARD(8);

    public final int code;

    FiveAdFormat(int code) {
        this.code = code;
    }

    /**
     * An unknown code throws IllegalArgumentException.
     */
    public static FiveAdFormat fromCode(int code) {
        for (FiveAdFormat format : values()) {
            if (format.code == code) {
                return format;
            }
        }
        throw new IllegalArgumentException("Unknown FiveAdFormat code: " + code);
    }
}
