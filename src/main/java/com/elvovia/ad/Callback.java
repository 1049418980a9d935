/*
 * Single-method interface that receives a non-null result of type T.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;

interface Callback<T> {

    void onResult(@NonNull final T result);
}
