/*
 * Lets callers choose between the size cached by update() and a fresh read, and check the network
 * for a given Context.
 */
package com.elvovia.ad;

import android.content.Context;

/**
 * Network state and screen size. getWidth/getHeight give the size measured by the last update();
 * getScreenWidth/getScreenHeight read the current size.
 */
interface ScreenInfoProvider {
    boolean isConnected(Context context);

    int getScreenWidth();

    int getScreenHeight();

    int getWidth();

    int getHeight();

    void update();
}
