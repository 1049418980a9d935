package com.elvovia.ad;

/**
 * The SDK's HTTP client. A request that fails to connect or read answers a ContentBody with
 * complete false.
 */
interface DeviceInfo {
    /** GET. */
    ContentBody request(String url);

    /** POST with the body as UTF-8 text. */
    ContentBody request(String url, String body);
}
