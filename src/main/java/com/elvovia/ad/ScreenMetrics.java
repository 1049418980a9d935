/*
 * The constructor calls update() once, so getWidth and getHeight are valid from creation on. Later
 * update() calls refresh the cached pair under the object's lock. getScreenWidth and
 * getScreenHeight skip the cache and read the display metrics every time.
 */
package com.elvovia.ad;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

/**
 * ScreenInfoProvider over a Context: connectivity from ConnectivityManager, sizes in pixels from
 * the display metrics.
 */
final class ScreenMetrics implements ScreenInfoProvider {
    private final Context context;
    private int width;
    private int height;

    ScreenMetrics(Context context) {
        this.context = context;
        update();
    }

    @Override
    public boolean isConnected(Context context) {
        // Uses the context passed in, not the stored one; no active network counts as not
        // connected.
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    @Override
    public int getScreenWidth() {
        // Read on every call, so it can differ from getWidth until update() runs.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    public int getScreenHeight() {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    public synchronized int getWidth() {
        return width;
    }

    @Override
    public synchronized int getHeight() {
        return height;
    }

    /**
     * Synchronized like the getters, so a getter on any thread sees the values of the last
     * finished update.
     */
    @Override
    public synchronized void update() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        width = metrics.widthPixels;
        height = metrics.heightPixels;
    }
}
