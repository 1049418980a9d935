/*
 * Enqueue only records a task. Running is set off by start, schedule or process, and clear forgets
 * tasks that have not begun.
 */
package com.elvovia.ad;

/**
 * A queue of background tasks. Tasks wait until the queue is started or processed; failed tasks
 * wait until the next schedule().
 */
interface TaskQueue {
    void enqueue(BackgroundTask task);

    /**
     * Runs the waiting tasks now.
     */
    void process();

    /**
     * Lets the queue run; until then schedule() runs nothing.
     */
    void start();

    /**
     * Puts failed tasks back in line and, once started, runs the waiting tasks.
     */
    void schedule();

    /**
     * Drops every waiting and failed task.
     */
    void clear();
}
