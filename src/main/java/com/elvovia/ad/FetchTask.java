/*
 * Downloads the cached files of one ad on its own thread and reports the outcome through a
 * FetchCallback. The constructor only builds the thread; the caller must start it. Files are
 * fetched in the order the AssetCache lists them, and the first failure ends the run, so a task
 * reports at most one of onComplete, onNetworkError or onAdError.
 */
package com.elvovia.ad;

import com.elvovia.ad.internal.CachedFile;
import com.elvovia.ad.internal.ad.Ad;

import java.util.List;

final class FetchTask {

    FetchTask(final Ad ad_, int mode_, final AssetCache adsProvider_, final ResourceFetcher requestor_, final FetchCallback callback_, final PreloadChecker selector_) {
        ad = ad_;
        mode = mode_;
        adsProvider = adsProvider_;
        requestor = requestor_;
        selector = selector_;
        // prepare the actual background task
        thread = new Thread(new SafeTask() {
            @Override
            final void execute() {
                // fetch the assets
                List<CachedFile> files = adsProvider.getEntries(ad);
                for(final CachedFile file : files) {
                    // only fetch if required bytes >= 1
                    if (PreloadChecker.requiredBytes(file, mode) <= 0) {
                        continue;
                    }
                    // fetch
                    int bytes = (mode == ModeFlags.MODE_REQUIRED_BYTES) ? file.getSize() : PreloadChecker.MAX_BYTE_LENGTH;
                    final Result result = requestor.fetch(file, bytes);
                    if (!result.success) {
                        switch (result.error) {
                            case NETWORK_CONNECTION_ERROR:
                            case NETWORK_SERVER_ERROR:
                                callback.onNetworkError(FetchTask.this);
                                break;
                            default:
                                callback.onAdError(FetchTask.this, file, result.error);
                                break;
                        }
                        // Stops at the first failure: later files are not fetched and onComplete
                        // is not called.
                        return;
                    }
                }
                callback.onComplete(FetchTask.this, mode);
            }
        });
        // The task body reads callback only when the thread runs, so assigning it after the thread
        // is built still works.
        callback = callback_;
    }

    final Ad ad;
    final int mode;

    final AssetCache adsProvider;
    final ResourceFetcher requestor;
    private final PreloadChecker selector;
    final Thread thread;
    final FetchCallback callback;

}
