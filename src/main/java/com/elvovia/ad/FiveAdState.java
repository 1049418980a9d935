package com.elvovia.ad;

/**
 * The state of an ad: not loaded, loading, loaded, failed or closed.
 */
public enum FiveAdState {
    NOT_LOADED,
    LOADING,
    LOADED,
    ERROR,
    CLOSED
}
