/*
 * redirectFlag is a boxed Boolean, so it may be null as well as true or false; buttons may list
 * several actions.
 */
package com.elvovia.ad.internal.ad.format.endcard;

import java.util.List;

import com.elvovia.ad.internal.ad.AdResource;

/**
 * The end card shown after a full-screen video: background image, buttons, and whether its
 * redirect button redirects.
 */
public final class EndCardConfig {
    public AdResource backgroundImage;
    public List<EndCardButton> buttons;
    public Boolean redirectFlag;
}
