/*
 * Four constants naming the click targets, with no attached behaviour.
 */
package com.elvovia.ad.internal.ad;

/**
 * What a click on the ad opens.
 */
public enum RedirectType {
    REDIRECT_IN_BROWSER,
    REDIRECT_IN_WEBVIEW,
    BEACON,
    REDIRECT_TO_APP
}
