/*
 * All queue state sits behind one lock. process takes as many tasks from the head of waiting as
 * there are free slots, then hands them to the pool after the lock is released. Each pool job runs
 * runTask, which frees its slot, sets a failed task aside and calls process again. The queue
 * therefore drains itself until waiting is empty or every slot is busy.
 */
package com.elvovia.ad;

import com.elvovia.ad.internal.util.ThreadPool;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Runs its tasks in order on the thread pool, at most parallelism at a time. A task that fails is
 * kept and put back at the head of the line by the next schedule().
 */
final class TaskQueueImpl implements TaskQueue {
    private final int parallelism;
    private final ThreadPool threadPool;
    private final Object lock = new Object();
    // guarded by lock
    private final LinkedList<BackgroundTask> waiting = new LinkedList<>();
    private final List<BackgroundTask> failed = new ArrayList<>();
    /**
     * Tasks taken from waiting and not yet finished; process never raises it above parallelism.
     */
    private int running = 0;
    private boolean started = false;

    TaskQueueImpl(int parallelism, ThreadPool threadPool) {
        this.parallelism = parallelism;
        this.threadPool = threadPool;
    }

    @Override
    public void enqueue(BackgroundTask task) {
        synchronized (lock) {
            waiting.add(task);
        }
    }

    @Override
    public void start() {
        synchronized (lock) {
            started = true;
        }
        // process ignores started, so this runs what is waiting even on a second start().
        process();
    }

    @Override
    public void schedule() {
        synchronized (lock) {
            // Inserting at index 0 puts failed tasks ahead of newer waiting ones, in their
            // original order.
            waiting.addAll(0, failed);
            failed.clear();
            if (!started) {
                return;
            }
        }
        process();
    }

    @Override
    public void process() {
        // Tasks are picked under the lock but submitted outside it, so the lock is never held
        // while the pool is called.
        final List<BackgroundTask> toRun = new ArrayList<>();
        synchronized (lock) {
            // E.g. parallelism 2 with one task running and five waiting takes exactly one.
            while (running < parallelism && !waiting.isEmpty()) {
                toRun.add(waiting.removeFirst());
                running++;
            }
        }
        for (final BackgroundTask task : toRun) {
            threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    runTask(task);
                }
            });
        }
    }

    @Override
    public void clear() {
        synchronized (lock) {
            waiting.clear();
            failed.clear();
        }
    }

    private void runTask(BackgroundTask task) {
        boolean done;
        try {
            // An exception counts the same as perform returning false.
            done = task.perform();
        } catch (Throwable e) {
            done = false;
        }
        synchronized (lock) {
            running--;
            if (!done) {
                failed.add(task);
            }
        }
        // the freed place goes to the next waiting task
        process();
    }
}
