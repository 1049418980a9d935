/*
 * Sends each String-URL load request of the WebView to the bridge's interceptor first, and keeps
 * the default WebViewClient answer whenever the interceptor returns null or throws.
 */
package com.elvovia.ad;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class InterceptingWebViewClient extends WebViewClient {

	final WebViewRequestInterceptor interceptor;
	final WebViewBridge owner;

	InterceptingWebViewClient(WebViewBridge owner, WebViewRequestInterceptor interceptor)
	{
		this.owner = owner;
		this.interceptor = interceptor;
	}

	@Override
	public final WebResourceResponse shouldInterceptRequest(WebView webview, String url)
	{
		try
		{
			WebResourceResponse response = interceptor.shouldInterceptRequest(webview, url);
			if (response != null)
			{
				return response;
			}
		}
		catch(Throwable throwable)
		{
			// A failing interceptor is reported, and the request goes on as if it had not been
			// intercepted.
			ErrorReporter.reportError(throwable);
		}
		return super.shouldInterceptRequest(webview, url);
	}

}
