/*
 * Eight kinds; LayoutAction pairs OPEN_URL with its url field.
 */
package com.elvovia.ad.internal.ad.custom_layout;

/**
 * Kind of a hit area's action.
 */
public enum LayoutActionType {
    NONE,
    PAUSE_RESUME,
    REDIRECT,
    PLAY_IN_FULLSCREEN,
    TOGGLE_SOUND,
    REPLAY,
    CLOSE,
    OPEN_URL
}
