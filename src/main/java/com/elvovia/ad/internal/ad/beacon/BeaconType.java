/*
 * Each constant carries a fixed int code, and fromCode maps a code back to its constant by
 * scanning values(), so the codes must stay unique.
 */
package com.elvovia.ad.internal.ad.beacon;

/**
 * Kinds of beacon sent to the ad server, each with the code it travels under.
 */
public enum BeaconType {
    LOAD(1),
    IMPRESSION(2),
    VIMP(3),
    VIEW_THROUGH(4),
    CLOSE(5),
    REDIRECT(6),
    PAUSE(7),
    RESUME(8),
    REPLAY(9),
    STALLED(10),
    RECOVERED(11),
    ENTER_FULL_SCREEN(12),
    EXIT_FULL_SCREEN(13),
    SEEK(14),
    OPEN_URL(15),
    QUESTIONNAIRE(16);

    public final int code;

    BeaconType(final int code) {
        this.code = code;
    }

    /**
     * Throws IllegalArgumentException for an unknown code.
     */
    public static BeaconType fromCode(final int code) {
        // Linear scan over the sixteen constants: for example, 9 returns REPLAY, while 0 or 17
        // fall through to the exception.
        for (final BeaconType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        throw new IllegalArgumentException("unknown beacon type code: " + code);
    }
}
