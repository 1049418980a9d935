/*
 * Forwards ad lifecycle events to a listener on the main thread. Each notify method posts a
 * Runnable to a Handler bound to the main Looper, so a caller on any thread returns at once, and
 * the listener sees events in the order they were posted. The ad and listener are read when the
 * Runnable runs, not when it is posted. Clearing either field therefore drops every event still
 * queued, and nothing is delivered while either is null.
 */
package com.elvovia.ad;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

final class AdEventDispatcher {
    /**
     * Private no-arg constructor with no body; the two-argument constructor chains to it and then
     * sets both references.
     */
    private AdEventDispatcher() { }
    /** コンストラクタ */
    AdEventDispatcher(FiveAdInterface fiveAdInterface, FiveAdListener listener) {
        // this() runs the private constructor first, so only the two assignments below take
        // effect.
        this();
        this.adInterface = fiveAdInterface;
        this.listener = listener;
    }

    /**
     * Mutable and package-visible, so other code in the package can clear it to stop later
     * deliveries.
     */
    @Nullable
    FiveAdInterface adInterface = null;

    @Nullable
    FiveAdListener listener = null;

    /**
     * Built with the main Looper, so construction does not need a Looper on the calling thread.
     */
    @NonNull
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Returns before the listener runs; the callback fires on a later pass of the main message
     * loop, even when this is called from the main thread.
     */
    final void notifyLoaded() {
        mainHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        if (adInterface != null && listener != null) {
                            listener.onFiveAdLoad(adInterface);
                        }
                    }
                });
    }

    /**
     * errorCode is final so the anonymous Runnable can capture it; the code is fixed at post time,
     * while the ad and listener are read at run time.
     */
    final void notifyError(final FiveAdListener.ErrorCode errorCode) {
        mainHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        if (adInterface != null && listener != null) {
                            listener.onFiveAdError(adInterface, errorCode);
                        }
                    }
                });
    }

    final void notifyClick() {
        mainHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        if (adInterface != null && listener != null) {
                            listener.onFiveAdClick(adInterface);
                        }
                    }
                });
    }

    final void notifyClose() {
        mainHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        if (adInterface != null && listener != null) {
                            listener.onFiveAdClose(adInterface);
                        }
                    }
                });
    }

    final void notifyStart() {
        mainHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        if (adInterface != null && listener != null) {
                            listener.onFiveAdStart(adInterface);
                        }
                    }
                });
    }

    final void notifyPause() {
        mainHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        if (adInterface != null && listener != null) {
                            listener.onFiveAdPause(adInterface);
                        }
                    }
                });
    }

    final void notifyResume() {
        mainHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        if (adInterface != null && listener != null) {
                            listener.onFiveAdResume(adInterface);
                        }
                    }
                });
    }

    final void notifyViewThrough() {
        mainHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        if (adInterface != null && listener != null) {
                            listener.onFiveAdViewThrough(adInterface);
                        }
                    }
                });
    }

    final void notifyReplay() {
        mainHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        if (adInterface != null && listener != null) {
                            listener.onFiveAdReplay(adInterface);
                        }
                    }
                });
    }

    /**
     * Stall and recover are posted as separate messages, so with the same listener they arrive in
     * call order.
     */
    final void notifyStall() {
        mainHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        if (adInterface != null && listener != null) {
                            listener.onFiveAdStall(adInterface);
                        }
                    }
                });
    }

    final void notifyRecover() {
        mainHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        if (adInterface != null && listener != null) {
                            listener.onFiveAdRecover(adInterface);
                        }
                    }
                });
    }

    /**
     * Same pattern as the other notifiers: posted to the main thread and dropped if the ad or
     * listener is null when it runs.
     */
    final void notifyImpressionImage() {
        mainHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        if (adInterface != null && listener != null) {
                            listener.onFiveAdImpressionImage(adInterface);
                        }
                    }
                });
    }
}
