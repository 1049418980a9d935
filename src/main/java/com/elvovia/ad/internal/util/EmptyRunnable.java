/*
 * One shared instance behind a private constructor, so callers reuse INSTANCE, for example as a
 * RangeCallback branch with nothing to do.
 */
package com.elvovia.ad.internal.util;

/**
 * A Runnable that does nothing, for callers that must pass one.
 */
public final class EmptyRunnable implements Runnable {
    public static final EmptyRunnable INSTANCE = new EmptyRunnable();

    private EmptyRunnable() {
    }

    @Override
    public void run() {
    }
}
