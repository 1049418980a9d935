/*
 * Runnable whose run calls execute and hands any throwable to ErrorReporter instead of letting it
 * escape.
 */
package com.elvovia.ad;

abstract class SafeTask implements Runnable {

    abstract void execute() throws Exception;

    @Override
    public final void run() {
        try {
            this.execute();
        } catch (final Throwable e) {
            ErrorReporter.reportError(e);
        }
    }
}
