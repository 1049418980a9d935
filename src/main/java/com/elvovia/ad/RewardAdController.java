/*
 * Loads and shows video-reward ads for one slot. The constructor takes every dependency from the
 * session manager of the AdSdk singleton, so the SDK must be set up first. It wraps those
 * dependencies in an AdController2 that does the loading. loadAd passes this object as the
 * listener. When an ad arrives, onAdLoaded either reports a broken config or builds a player from
 * the ad and attaches it to that controller.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.util.ThreadPool;

class RewardAdController implements AdListener {
    private static final FiveAdFormat REWARD_FORMAT = FiveAdFormat.VIDEO_REWARD;

    private final Activity activity;
    private final DownloadErrorHandler downloadErrorHandler;
    private final ThreadPool threadPool;
    final AdController2 adShowHelper;
    private final AdFileStore fileStore;
    private final AssetCache assetCache;
    private final AdViewUpdateTimer viewUpdateTimer;

    RewardAdController(Activity activity, String slotId) {
        this.activity = activity;

        AdSessionManager sessionManager = AdSdk.getInstance().sessionManager;

        fileStore = sessionManager.fileStorage;
        downloadErrorHandler = sessionManager.downloadErrorHandler;
        assetCache = sessionManager.assetCache;
        adShowHelper = new AdController2(activity, sessionManager.logger, assetCache, slotId, REWARD_FORMAT, null, sessionManager.adCache, sessionManager.apiClient, sessionManager.adRequester, sessionManager.resourceScheduler, sessionManager.lastError, sessionManager.receiverRegistered);
        threadPool = sessionManager.threadPool;
        viewUpdateTimer = sessionManager.updateTimer;
    }

    final void setListener(AdEventDispatcher dispatcher) {
        adShowHelper.setListener(dispatcher);
    }

    final void setSoundEnabled(boolean enabled) {
        adShowHelper.applySoundEnabled(enabled);
    }

    final void loadAd(boolean withAdCheck) {
        adShowHelper.load(withAdCheck, this);
    }

    static final String TAG = RewardAdController.class.getName();

    @Override
    public final void onAdLoaded(@NonNull AdHolder2 holder) {
        Ad ad = holder.ad;
        // An ad with no creative for this slot cannot be played, so an ASSERTION_ERROR is reported
        // instead, e.g. "com.elvovia.ad.RewardAdController: selectToShow(VIDEO_REWARD, s1) chose
        // ad <ad>, but config is corrupted."
        if (Ad.getCreative(ad, adShowHelper.slotId) == null) {
            StringBuilder message = new StringBuilder();
            message.append(TAG);
            message.append(": selectToShow(");
            message.append(REWARD_FORMAT);
            message.append(", ");
            message.append(adShowHelper.slotId);
            message.append(") chose ad ");
            message.append(holder.ad);
            message.append(", but config is corrupted.");
            adShowHelper.reportError(ErrorCode.ASSERTION_ERROR, 0, message.toString());
            return;
        } else {
            // Only this branch attaches a player; after the error branch nothing is shown for this
            // load.
            AdViewBase2 player = AdViewBase2.create(activity, fileStore, downloadErrorHandler, assetCache, holder, adShowHelper, viewUpdateTimer);
            adShowHelper.attachPlayer(player);
            return;
        }
    }
}
