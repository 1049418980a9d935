package com.elvovia.ad;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.util.ThreadPool;

/**
 * Listener for reward-video loads in one slot. Every collaborator is taken from the shared session
 * manager, so an instance only adds its slot-specific AdController2.
 */
class RewardAdController implements AdListener {
    private static final FiveAdFormat REWARD_FORMAT = FiveAdFormat.VIDEO_REWARD;

    private final Activity activity;
    private final DownloadErrorHandler mediaConfigRef;
    private final ThreadPool viewUtil;
    final AdController2 adShowHelper;
    private final AdFileStore adConfig;
    private final AssetCache adBeaconSender;
    private final AdViewUpdateTimer viewUpdateTimer;

    RewardAdController(Activity activity, String slotId) {
        this.activity = activity;

        AdSessionManager adsessionmanager = AdSdk.getInstance().sessionManager;

        adConfig = adsessionmanager.fileStorage;
        mediaConfigRef = adsessionmanager.sessionHolder;
        adBeaconSender = adsessionmanager.scheduler;
        adShowHelper = new AdController2(activity, adsessionmanager.logger, adBeaconSender, slotId, REWARD_FORMAT, null, adsessionmanager.adController, adsessionmanager.adRequester, adsessionmanager.adViewManager, adsessionmanager.adDownloader, adsessionmanager.lastError, adsessionmanager.receiverRegistered);
        viewUtil = adsessionmanager.threadPool;
        viewUpdateTimer = adsessionmanager.updateTimer;
    }

    final void onAdEvent(AdEventDispatcher adeventdispatcher) {
        adShowHelper.setListener(adeventdispatcher);
    }

    final void onVisibilityChanged(boolean flag) {
        adShowHelper.applySoundEnabled(flag);
    }

    final void onFocusChanged(boolean flag) {
        // Passes itself as the listener, so a successful load arrives in onAdLoaded below.
        adShowHelper.load(flag, this);
    }

    static final String TAG = RewardAdController.class.getName();

    @Override
    public final void onAdLoaded(@NonNull AdHolder2 adholder2) {
        Ad ad = adholder2.ad;
        // The selected ad must carry a config for this slot. Without one, no view is built and an
        // assertion error is reported instead.
        if (Ad.getCreative(ad, adShowHelper.slotId) == null) {
            ErrorCode errorcode = ErrorCode.ASSERTION_ERROR;
            StringBuilder stringbuilder = new StringBuilder();
            stringbuilder.append(TAG);
            stringbuilder.append(": selectToShow(");
            stringbuilder.append(REWARD_FORMAT);
            stringbuilder.append(", ");
            stringbuilder.append(adShowHelper.slotId);
            stringbuilder.append(") chose ad ");
            stringbuilder.append(adholder2.ad);
            stringbuilder.append(", but config is corrupted.");
            adShowHelper.reportError(errorcode, 0, stringbuilder.toString());
            return;
        } else {
            // The view is created only after the slot check, so attachPlayer never receives an ad
            // that lacks a slot config.
            AdViewBase2 adviewbase2 = AdViewBase2.create(activity, adConfig, mediaConfigRef, adBeaconSender, adholder2, adShowHelper, viewUpdateTimer);
            adShowHelper.attachPlayer(adviewbase2);
            return;
        }
    }
}
