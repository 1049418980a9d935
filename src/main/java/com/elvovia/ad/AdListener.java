/*
 * Callback interface handed the holder once an ad has loaded.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;

interface AdListener {

    void onAdLoaded(@NonNull final AdHolder2 adHolder);
}
