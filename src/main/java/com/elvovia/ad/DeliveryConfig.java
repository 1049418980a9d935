/*
 * Holds a sound setting parsed from newline-separated key:value text, defaulting to UNSPECIFIED,
 * and writes it back in the same form so toString output parses back.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;

import com.elvovia.ad.internal.ad.Ad.SoundSetting;

final class DeliveryConfig {

    @NonNull SoundSetting soundEnabled;

    DeliveryConfig() {
        soundEnabled = SoundSetting.UNSPECIFIED;
    }

    @NonNull
    static DeliveryConfig parse(@NonNull final String data) {
        final DeliveryConfig deliveryConfig = new DeliveryConfig();
        final String[] lines = data.split("\n");
        for (final String line : lines) {
            final String[] parts = line.split(":");
            // A line without exactly one colon is skipped, so an empty line or "soundEnabled:a:b"
            // changes nothing.
            if (parts.length !=  2) {
                continue;
            }
            final String key = parts[0];
            final String value = parts[1];
            if (key.equals("soundEnabled")) {
                try {
                    // An unknown name makes valueOf throw; the throw is swallowed, so the previous
                    // setting stays.
                    deliveryConfig.soundEnabled = SoundSetting.valueOf(value);
                } catch (final Throwable t) {
                    // ignore
                }
            }
        }
        return deliveryConfig;
    }

    @Override
    @NonNull
    public String toString() {
        return "soundEnabled:" + soundEnabled.toString() + "\n";
    }
}
