/*
 * A mutable holder: three frames at interval 100 span 300 ms per pass, and the pass repeats when
 * loop is true.
 */
package com.elvovia.ad.internal.ad.custom_layout;

import java.util.List;

import com.elvovia.ad.internal.ad.AdResource;

/**
 * An animated image: its frames, shown every interval ms, looping or not.
 */
public final class ImageSequence {
    public List<AdResource> images;
    public boolean loop;
    public long interval;
}
