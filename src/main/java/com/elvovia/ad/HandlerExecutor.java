/*
 * Runs callbacks on a dedicated handler thread, each callback given the same fixed value. start
 * must run before any post, since it starts the thread and builds the handler on its looper; quit
 * stops the loop. Posts made before start or after the thread ends are dropped silently. Any
 * throwable from a callback goes to the supplied exception handler instead of escaping into the
 * looper.
 */
package com.elvovia.ad;

import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

class HandlerExecutor<T> implements Dispatcher<T> {

    @Nullable private Handler handler;
    @NonNull final HandlerThread thread;
    @NonNull final T value;
    @NonNull final Thread.UncaughtExceptionHandler exceptionHandler;

    HandlerExecutor(@NonNull final String name, @NonNull final T v,
                    @NonNull final Thread.UncaughtExceptionHandler exceptionHandler) {
        this.thread = new HandlerThread(name);
        this.value = v;
        this.exceptionHandler = exceptionHandler;
    }

    final void start() {
        this.thread.start();
        // getLooper blocks until the started thread has prepared its looper, so the handler exists
        // when start returns.
        this.handler = new Handler(this.thread.getLooper());
    }

    final void quit() {
        this.thread.quit();
    }

    /**
     * The callback with the value, as the handler runs it.
     */
    private Runnable task(final Callback<T> callback) {
        return new Runnable() {
            @Override
            public final void run() {
                try {
                    callback.onResult(value);
                } catch (final Throwable t) {
                    // Catching here keeps the looper thread alive for later tasks.
                    exceptionHandler.uncaughtException(thread, t);
                }
            }
        };
    }

    @Override
    public final void post(final Callback<T> callback) {
        // isAlive is false both before start and after the thread ends, so the post is dropped in
        // either case.
        if (!this.thread.isAlive()) {
            return;
        }
        try {
            // An IllegalStateException from posting is taken as a dropped task and not passed on.
            this.handler.post(task(callback));
        } catch (final IllegalStateException e) {
            // expected
            return;
        }
    }

    final void postAtFrontOfQueue(final Callback<T> callback) {
        if (!this.thread.isAlive()) {
            return;
        }
        try {
            this.handler.postAtFrontOfQueue(task(callback));
        } catch (final IllegalStateException e) {
            // expected
            return;
        }
    }

    /**
     * Like post, but runs the callback after delayMs.
     */
    final void postDelayed(final Callback<T> callback, final long delayMs) {
        if (!this.thread.isAlive()) {
            return;
        }
        try {
            this.handler.postDelayed(task(callback), delayMs);
        } catch (final IllegalStateException e) {
            // expected
            return;
        }
    }
}
