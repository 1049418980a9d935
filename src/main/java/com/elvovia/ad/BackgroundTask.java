package com.elvovia.ad;

/**
 * A unit of background work run by a TaskQueue. perform() returns false (or throws) when the
 * work failed and should be tried again.
 */
abstract class BackgroundTask {

    /**
     * The kinds of task.
     */
    static final class TaskType {
        static final int REPORT = 1;
        static final int URL = 2;
        static final int BEACON = 3;
        static final int CONFIG = 4;
        static final int SAVE_DELIVERY_CONFIG = 5;

        private TaskType() {
        }
    }

    final int type;

    BackgroundTask(int type) {
        this.type = type;
    }

    abstract boolean perform() throws Exception;
}
