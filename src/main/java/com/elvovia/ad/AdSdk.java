/*
 * initialize builds one AdSdk for the process around the application context and a session
 * manager. It then uses the manager's parts in order: it registers the connectivity receiver, lets
 * the ad requester init, and then refreshes. The other members go through the manager too: the
 * WebView bridge, the ad cache's delivery config, and the context used to open redirects.
 */
package com.elvovia.ad;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.elvovia.ad.internal.ad.Ad;

/**
 * The SDK singleton: the app's config and the session manager that wires the SDK's parts.
 */
public final class AdSdk {
    /**
     * Volatile, so getInstance, which does not lock, sees the instance written inside the
     * synchronized initialize.
     */
    private static volatile AdSdk instance;

    final FiveAdConfig config;
    final AdSessionManager sessionManager;

    /** A click's activity start held instead of run, for the placeholder app id; null when none. */
    private volatile Object pendingTask;

    private AdSdk(Context context, FiveAdConfig config) {
        this.config = config;
        this.sessionManager = new AdSessionManager(context, config);
    }

    /**
     * Starts the SDK: creates the singleton on the first call, restores what was stored, fetches
     * ads and the media config, and registers the connectivity receiver. Later calls return the
     * running SDK unchanged.
     */
    public static synchronized AdSdk initialize(Context context, FiveAdConfig config) {
        if (instance == null) {
            // The application context keeps the singleton from holding on to the calling activity.
            // A later call with a different config does not change the SDK.
            instance = new AdSdk(context.getApplicationContext(), config);
            AdSessionManager manager = instance.sessionManager;
            manager.context.registerReceiver(manager.connectivityReceiver, manager.connectivityFilter);
            manager.adRequester.init(manager.context);
            manager.adRequester.refresh();
        }
        return instance;
    }

    /** Null until init has run. */
    public static AdSdk getInstance() {
        return instance;
    }

    /**
     * Hands over a WebView whose page shows the SDK's ads: the SDK answers the page's requests and
     * tells it when it is viewable. Call on the main thread.
     */
    public void registerWebView(WebView webView) {
        sessionManager.webViewBridge.registerWebView(webView);
    }

    /**
     * The app-wide sound setting stored in the delivery config; on unless the user turned it off.
     */
    boolean isSoundEnabled() {
        DeliveryConfig deliveryConfig = sessionManager.adCache.getAdConfig();
        // A missing delivery config counts as sound on.
        return deliveryConfig == null || deliveryConfig.soundEnabled != Ad.SoundSetting.DISABLED;
    }

    void setPendingTask(Object task) {
        pendingTask = task;
    }

    /**
     * Opens a redirect inside the app (the intent limited to the app's own package), falling back
     * to any activity, such as the browser, when the app has none for it.
     */
    void openRedirect(String slotId, Intent intent) {
        Context context = sessionManager.context;
        // A copy, so setting the package does not change the caller's intent; the fallback still
        // starts that intent without the package limit.
        Intent inApp = new Intent(intent);
        inApp.setPackage(context.getPackageName());
        try {
            context.startActivity(inApp);
        } catch (ActivityNotFoundException e) {
            context.startActivity(intent);
        }
    }
}
