/*
 * Groups three mutable parts: a TimeCondition window and two enums whose ALWAYS value ignores the
 * sound or playing state.
 */
package com.elvovia.ad.internal.ad.custom_layout;

/**
 * When a layout element or hit area is active: a time window, the sound state and the playing state.
 */
public final class Condition {

    /** The sound state the condition asks for. */
    public enum Enabled {
        /**
         * ALWAYS ignores the sound state; the other two match only enabled or only disabled sound.
         */
        ALWAYS,
        ONLY_WHEN_ENABLED,
        ONLY_WHEN_DISABLED
    }

    /** The playing state the condition asks for. */
    public enum Playing {
        ALWAYS,
        ONLY_WHEN_PLAYING,
        ONLY_WHEN_PAUSED
    }

    public TimeCondition time;
    public Enabled enabled;
    public Playing playing;
}
