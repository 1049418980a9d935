/*
 * Runs callbacks against the shared PlayerState on the main thread by posting them through
 * handler, which must be set before the first post. A throwable from a callback goes to
 * uncaughtHandler instead of escaping into the main looper.
 */
package com.elvovia.ad;

import android.os.Handler;
import android.os.Looper;

/**
 * 메인 쓰레드에서 실행되는 dispatcher 와 상태로 구성한다.
 */
class MainThreadDispatcher implements Dispatcher<PlayerState> {
    private static final String TAG = MainThreadDispatcher.class.getName();
    Handler handler;           // handler must be set.

    final PlayerState state;

    private final Thread.UncaughtExceptionHandler uncaughtHandler;

    MainThreadDispatcher(PlayerState state, Thread.UncaughtExceptionHandler uncaughtHandler) {
        this.state = state;
        this.uncaughtHandler = uncaughtHandler;
    }

    /**
     * UI Thread 제약이 걸린 경우 해당 Thread 임을 검증한다.
     */
    static void assertMainThread() {
        // Throws on any other thread, including one without a looper, where myLooper returns null.
        if (!Looper.getMainLooper().equals(Looper.myLooper())) {
            throw new RuntimeException("Assertion failure! called out of UI thread");
        }
    }

    @Override
    public final void post(final Callback<PlayerState> cb) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    cb.onResult(state);
                } catch (Throwable th) {
                    uncaughtHandler.uncaughtException(Thread.currentThread(), th);
                }
            }
        });
    }

}
