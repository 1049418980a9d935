/*
 * Sends diagnostic reports in the background. reportMessage and reportError wrap their input in a
 * small key-value map, and postReport hands it to one lazily created handler thread, which builds
 * the URL and body through the session manager's API client and sends them. The thread and handler
 * are static and shared by all callers under one lock.
 */
package com.elvovia.ad;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.elvovia.ad.internal.media_config.MediaConfig;

import java.util.HashMap;
import java.util.Map;

class ErrorReporter {
    private static final String TAG = "com.elvovia.ad.cf";

    private static HandlerThread handlerThread;
    private static Handler handler;
    private static final Object lock = new Object();

    static void reportMessage(final String message) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("wa", message);
        postReport(map);
    }

    static void reportError(final Throwable t) {
        Map<String, String> map = new HashMap<String, String>();
        // Sends both the short toString form and the full stack trace.
        map.put("err", t.toString());
        map.put("st", Log.getStackTraceString(t));
        postReport(map);
    }

    // Reports are sent only when the media config enables them.
    private static void postReport (final Map<String, String> map) {
        // The lock keeps concurrent first calls from creating two threads or two handlers.
        synchronized (lock) {
            // Checked on every post, so turning reports off in the config stops later ones; with
            // no config yet, reports are dropped.
            final MediaConfig mediaConfig = AdSdk.getInstance().sessionManager.mediaConfig.get();
            if (mediaConfig != null && mediaConfig.errorReportEnabled) {
                try {
                    if (handlerThread == null) {
                        handlerThread = new HandlerThread(TAG);
                        handlerThread.start();
                    }
                    if (handler == null) {
                        handler = new Handler(handlerThread.getLooper());
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Re-reads the session manager when the task runs; any failure
                                // here or while posting is swallowed, so reporting never throws to
                                // its callers.
                                AdSessionManager sessionManager = AdSdk.getInstance().sessionManager;
                                String reportUrl = sessionManager.apiClient.buildErrorReportUrl();
                                String body = sessionManager.apiClient.buildErrorReportBody(map);
                                sessionManager.deviceInfo.request(reportUrl, body);
                            } catch (Throwable t) {
                            }
                        }
                    });
                } catch (Throwable ignore) {}
            }
        }
    }
}
