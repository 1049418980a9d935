/*
 * A single constant, ALWAYS, with no attached behaviour.
 */
package com.elvovia.ad.internal.ad.format.endcard;

/**
 * When an end card overlay shows.
 */
public enum ShowCondition {
    ALWAYS
}
