/*
 * Wraps a cached thread pool, which creates threads on demand and reuses idle ones; each
 * ThreadPool instance owns its own executor.
 */
package com.elvovia.ad.internal.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's shared pool of background threads.
 */
public final class ThreadPool {
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public ThreadPool() {
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
