package com.elvovia.ad;

/**
 * Runs posted callbacks with its value on its own thread.
 */
interface Dispatcher<T> {
    void post(Callback<T> callback);
}
