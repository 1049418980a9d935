package com.elvovia.ad;

/**
 * An ad as the app sees it; passed back to the app in every FiveAdListener callback.
 */
public interface FiveAdInterface {
}
