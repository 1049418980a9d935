package com.elvovia.ad;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Calls onTimerUpdate of every added view each 200 ms on the main thread, while it has views.
 * Views are held weakly, so a view that is no longer used drops out; when none is left the timer
 * stops until the next addAdView.
 */
class AdViewUpdateTimer {
    private static final long INTERVAL_MS = 200L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Object lock = new Object();
    // access only inside lock.
    private final List<WeakReference<AdViewBase2>> views = new ArrayList<>();
    private boolean running = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            final List<AdViewBase2> current = new ArrayList<>();
            synchronized (lock) {
                for (int i = views.size() - 1; i >= 0; --i) {
                    final AdViewBase2 v = views.get(i).get();
                    if (v == null) {
                        views.remove(i);
                    } else {
                        current.add(0, v);
                    }
                }
                if (views.isEmpty()) {
                    running = false;
                    return;
                }
            }
            // The views are called outside the lock, so they may add views themselves.
            for (AdViewBase2 v : current) {
                try {
                    v.onTimerUpdate();
                } catch (Throwable e) {
                    ErrorReporter.reportError(e);
                }
            }
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    /**
     * Adding a view that is already there changes nothing.
     */
    final void addAdView(@NonNull AdViewBase2 view) {
        synchronized (lock) {
            for (WeakReference<AdViewBase2> ref : views) {
                if (ref.get() == view) {
                    return;
                }
            }
            views.add(new WeakReference<>(view));
            if (running) {
                return;
            }
            running = true;
        }
        handler.postDelayed(tick, INTERVAL_MS);
    }
}
