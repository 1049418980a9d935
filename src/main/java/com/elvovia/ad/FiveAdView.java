package com.elvovia.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdSize;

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
        controller = new AdController(context, manager.logger, slotId, format, this, manager.adCache, manager.apiClient, manager.adRequester, manager.resourceScheduler, manager.lastError, manager.receiverRegistered);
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
     * The loaded movie is made and attached on the main thread, as the ad check answers on its own
     * thread, in the place createLayout gives it in this view; with it comes the creative the ad
     * shows at view-through. A view closed or failed before then shows nothing.
     */
    @Override
    public final void onAdLoaded(final AdHolder2 holder) {
        new Handler(Looper.getMainLooper()).post(new SafeTask() {
            @Override
            final void execute() {
                FiveAdState state = controller.getState();
                if (holder.ad.creativeType != CreativeType.MOVIE || state == FiveAdState.CLOSED || state == FiveAdState.ERROR) {
                    return;
                }
                movieView = new MovieAdView(getContext(), manager.fileStorage, manager.downloadErrorHandler, manager.assetCache, holder, controller, null, false, manager.updateTimer);
                AdViewLayout layout = createLayout(getWidth(), getHeight(), holder.ad.adSize);
                controller.attachAdView(movieView, layout);
                Ad.AdCreative creative = controller.getAdSettings();
                if (creative == null) {
                    return;
                }
                // The creatives draw over the movie, their buttons over this view.
                if (creative.html != null) {
                    controller.player = new HtmlAd(getContext(), manager.assetCache, holder, layout, movieView, movieView, FiveAdView.this, controller, creative.html);
                } else if (creative.image != null) {
                    controller.player = new ImageAd(getContext(), manager.assetCache, holder, layout, movieView, movieView, FiveAdView.this, controller, creative.image);
                } else if (creative.installDialog != null) {
                    controller.player = new InstallDialog(getContext(), movieView, controller, creative.installDialog);
                }
                if (controller.player != null) {
                    controller.player.load();
                }
            }
        });
    }

    /**
     * The ad's place in a width x height container: the largest size of the ad's aspect ratio that
     * fits, centered. The margin holds the ad's size in pixels, the ad size its own units.
     */
    static AdViewLayout createLayout(int width, int height, AdSize adSize) {
        int w = width;
        int h = width * adSize.height / adSize.width;
        if (h > height) {
            h = height;
            w = height * adSize.width / adSize.height;
        }
        return new AdViewLayout(new AdViewLayout.Insets(width, height),
                new AdViewLayout.Placement((width - w) / 2, (height - h) / 2, w, h),
                new AdViewLayout.Insets(w, h), new AdViewLayout.Placement(0, 0, adSize.width, adSize.height));
    }
}
