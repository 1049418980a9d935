package com.elvovia.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * An ad of one of AdController's formats (in-feed, the fixed sizes, bounce, interstitial) for one
 * slot: the view its AdController shows the ad in.
 */
public class FiveAdView extends FrameLayout implements FiveAdInterface, AdListener {
    private final AdSessionManager manager;
    final AdController controller;
    private MovieAdView movieView;

    public FiveAdView(Context context, String slotId, FiveAdFormat format) {
        super(context);
        manager = AdSdk.getInstance().sessionManager;
        controller = new AdController(context, manager.logger, slotId, format, this, manager.adController, manager.adRequester, manager.adViewManager, manager.adDownloader, manager.lastError, manager.receiverRegistered);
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
        controller.setSoundEnabled(enabled);
    }

    public FiveAdState getState() {
        return controller.getState();
    }

    public void close() {
        controller.handleClose(movieView == null ? 0 : movieView.getCurrentPosition());
    }

    /**
     * The loaded movie fills this view; it is made and attached on the main thread, as the ad
     * check answers on its own thread.
     */
    @Override
    public final void onAdLoaded(final AdHolder2 holder) {
        new Handler(Looper.getMainLooper()).post(new SafeTask() {
            @Override
            final void execute() {
                if (holder.ad.creativeType != CreativeType.MOVIE) {
                    return;
                }
                movieView = new MovieAdView(getContext(), manager.fileStorage, manager.sessionHolder, manager.scheduler, holder, controller, null, false, manager.updateTimer);
                AdViewLayout.Placement fill = new AdViewLayout.Placement(0, 0, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                controller.attachAdView(movieView, new AdViewLayout(new AdViewLayout.Insets(0, 0), fill, new AdViewLayout.Insets(0, 0), fill));
            }
        });
    }
}
