/*
 * Polls a WebView every 200 ms on the bridge's main handler and sets the page variable
 * window.five__document_viewable only when viewability changes. The page counts as viewable when
 * ViewUtil2 accepts both its context and a visible area of at least half the parent's area.
 */
package com.elvovia.ad;

import android.content.Context;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;

final class DocumentViewableChecker extends SafeTask {

	private boolean viewable = false;
	final WebViewBridge owner;
	final WebView webView;

	DocumentViewableChecker(WebViewBridge owner, WebView webView)
	{
		this.owner = owner;
		this.webView = webView;
	}

	@Override
	final void execute()
	{
		Context context = webView.getContext();
		boolean contextViewable = context != null ? ViewUtil2.isContextViewable(context, webView) : false;
		boolean elementViewable = false;
		ViewParent parent = webView.getParent();
		if (parent != null && (parent instanceof ViewGroup))
		{
			ViewGroup parentGroup = (ViewGroup)parent;
			// The threshold is half the parent's area: a 400x300 parent gives 120000, so 60000
			// must be visible. A missing parent, or one that is not a ViewGroup, leaves the page
			// not viewable.
			int viewArea = parentGroup.getWidth() * parentGroup.getHeight();
			elementViewable = ViewUtil2.isAreaVisible(webView, viewArea / 2);
		}
		boolean viewable = contextViewable && elementViewable;
		// The stored state starts false, so nothing is sent until the first viewable tick.
		if (viewable && !this.viewable) {
			webView.loadUrl("javascript:window.five__document_viewable = true;");
		} else if (!viewable && this.viewable) {
			webView.loadUrl("javascript:window.five__document_viewable = false;");
		}
		this.viewable = viewable;
		owner.mainHandler.postDelayed(this, 200);
	}

}
