/*
 * size is a fraction of the screen width, so 0.25 on a 1080-pixel-wide screen gives a 270-pixel
 * button.
 */
package com.elvovia.ad.internal.ad.format.endcard;

import com.elvovia.ad.internal.ad.AdResource;

/**
 * A button on the end card: its image, its width as a fraction of the screen width, and its action.
 */
public final class EndCardButton {

    public enum Action {
        REPLAY,
        EXIT_FULL_SCREEN,
        REDIRECT
    }

    public AdResource image;
    public double size;
    public Action action;
}
