package com.elvovia.ad;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class InterceptingWebViewClient extends WebViewClient {

	final WebViewRequestInterceptor interceptor;
	final WebViewBridge owner;

	InterceptingWebViewClient(WebViewBridge webviewbridge, WebViewRequestInterceptor webviewrequestinterceptor)
	{
		owner = webviewbridge;
		interceptor = webviewrequestinterceptor;
	}

	@Override
	public final WebResourceResponse shouldInterceptRequest(WebView webview, String s)
	{
		try
		{
			// A null result or a throw falls back to default WebViewClient handling. Throws are
			// reported, not propagated.
			WebResourceResponse webresourceresponse = interceptor.shouldInterceptRequest(webview, s);
			if (webresourceresponse != null)
			{
				return webresourceresponse;
			}
		}
		catch(Throwable throwable)
		{
			ErrorReporter.reportError(throwable);
		}
		return super.shouldInterceptRequest(webview, s);
	}

}
