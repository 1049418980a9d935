/*
 * Lets code answer a WebView's resource loads from local data, with one overload taking the bare
 * url string and one taking the full WebResourceRequest.
 */
package com.elvovia.ad;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

/**
 * Answers a WebView's requests in place of the network; null lets the WebView load the URL.
 */
interface WebViewRequestInterceptor {

    WebResourceResponse shouldInterceptRequest(WebView webView, String url);

    WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request);
}
