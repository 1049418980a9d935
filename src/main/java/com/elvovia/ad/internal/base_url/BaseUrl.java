/*
 * A single getter; BaseUrlImpl strips trailing slashes before returning the URL.
 */
package com.elvovia.ad.internal.base_url;

/**
 * The ad server's base URL, without a trailing slash.
 */
public interface BaseUrl {
    String getBaseUrl();
}
