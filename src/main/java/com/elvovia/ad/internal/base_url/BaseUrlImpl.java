/*
 * The property is read on every call rather than once, so tests can point the SDK at another
 * server just by setting it.
 */
package com.elvovia.ad.internal.base_url;

/**
 * Reads the ad server's base URL from the system property "com.elvovia.ad.baseUrl", with a local
 * default.
 */
public final class BaseUrlImpl implements BaseUrl {
    public static final String PROPERTY = "com.elvovia.ad.baseUrl";
    static final String DEFAULT_BASE_URL = "http://127.0.0.1:8080";

    @Override
    public String getBaseUrl() {
        String url = System.getProperty(PROPERTY, DEFAULT_BASE_URL);
        // Strips every trailing slash, so a value ending in two slashes loses both of them.
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }
}
