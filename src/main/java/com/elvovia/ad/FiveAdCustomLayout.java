package com.elvovia.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A CUSTOM_LAYOUT ad for one slot: the view its AdController2 lays the ad out in.
 */
public class FiveAdCustomLayout extends CustomLayoutView implements FiveAdInterface, AdListener {
    private final Context context;
    private final AdSessionManager manager;
    final AdController2 controller;

    public FiveAdCustomLayout(Context context, String slotId) {
        super(context);
        this.context = context;
        manager = AdSdk.getInstance().sessionManager;
        controller = new AdController2(context, manager.logger, manager.assetCache, slotId, FiveAdFormat.CUSTOM_LAYOUT, this, manager.adCache, manager.apiClient, manager.adRequester, manager.resourceScheduler, manager.lastError, manager.receiverRegistered);
    }

    public void setListener(FiveAdListener listener) {
        controller.setListener(new AdEventDispatcher(this, listener));
    }

    /**
     * With withAdCheck, the server's ad check picks the ad where the slot's config enables it.
     */
    public void loadAd(boolean withAdCheck) {
        controller.load(withAdCheck, this);
    }

    public void setSoundEnabled(boolean enabled) {
        controller.applySoundEnabled(enabled);
    }

    public FiveAdState getState() {
        return controller.getState();
    }

    public void close() {
        controller.closeAd();
    }

    /**
     * The loaded ad's view is made and attached on the main thread, as the ad check answers on
     * its own thread.
     */
    @Override
    public final void onAdLoaded(final AdHolder2 holder) {
        new Handler(Looper.getMainLooper()).post(new SafeTask() {
            @Override
            final void execute() {
                controller.attachPlayer(AdViewBase2.create(context, manager.fileStorage, manager.downloadErrorHandler, manager.assetCache, holder, controller, manager.updateTimer));
            }
        });
    }
}
