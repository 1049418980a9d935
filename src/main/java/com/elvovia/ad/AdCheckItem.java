/*
 * A plain pair of final fields, set once by the constructor and read directly when the ad check
 * URL lists its candidates.
 */
package com.elvovia.ad;

import com.elvovia.ad.internal.ad.Ad;

/**
 * A cached ad sent to the ad check, with how much of it is buffered.
 */
final class AdCheckItem {
    final Ad ad;
    final BufferLevel bufferLevel;

    AdCheckItem(Ad ad, BufferLevel bufferLevel) {
        this.ad = ad;
        this.bufferLevel = bufferLevel;
    }
}
