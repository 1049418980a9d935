package com.elvovia.ad;

import android.app.Activity;

/**
 * A VIDEO_REWARD ad for one slot: a RewardAdController and its AdController2.
 */
public class FiveAdVideoReward implements FiveAdInterface {
    final RewardAdController controller;

    public FiveAdVideoReward(Activity activity, String slotId) {
        controller = new RewardAdController(activity, slotId);
    }

    public void setListener(FiveAdListener listener) {
        controller.setListener(new AdEventDispatcher(this, listener));
    }

    /**
     * With withAdCheck, the server's ad check picks the ad where the slot's config enables it.
     */
    public void loadAd(boolean withAdCheck) {
        controller.loadAd(withAdCheck);
    }

    public void setSoundEnabled(boolean enabled) {
        controller.setSoundEnabled(enabled);
    }

    public FiveAdState getState() {
        return controller.adShowHelper.getState();
    }

    /**
     * Shows the loaded ad full screen; false when it is not loaded.
     */
    public boolean show() {
        return controller.adShowHelper.show();
    }

    /**
     * Closes the ad; while it shows full screen, through the full screen, which restores the close
     * setup before the ad closes.
     */
    public void close() {
        controller.adShowHelper.closeAd();
    }
}
