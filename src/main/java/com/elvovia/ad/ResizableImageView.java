/*
 * Shows an image ad. showTextureView finds the cached main image by URL, waits until the file is
 * complete, decodes it, then on the main handler adds the image, registers with the update timer
 * and runs the show callback. Errors at each step go to the listener, with a report for missing or
 * incomplete files. Each timer tick reports readiness and progress with the current viewable
 * ratio. The player-related overrides do nothing and return zero, false or null, as there is no
 * media to play.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.widget.ImageView;

import com.elvovia.ad.internal.CachedFile;
import com.elvovia.ad.internal.ErrorCode;

class ResizableImageView extends AdViewBase2 {
    private static final String TAG = "com.elvovia.ad.ci";
    private final Context context;

    private final AdHolder2 adData;

    private final AssetCache imageFetcher;

    private ImageView imageView;
    private long startTime;
    private final AdEventListener2 listener;

    ResizableImageView(@NonNull Context context,
                       @NonNull AdHolder2 adData,
                       @NonNull AssetCache imageFetcher,
                       @NonNull AdEventListener2 listener,
                       @NonNull AdViewUpdateTimer adViewUpdateTimer) {
        super(context, adData.ad.adSize, null, adViewUpdateTimer);
        this.context = context;
        this.adData = adData;
        this.imageFetcher = imageFetcher;
        this.listener = listener;
        this.startTime = 0;
    }

    @Override
    final void showTextureView(final Runnable showAdView) {
        // A missing cache entry ends the show with an error; the view is never added.
        CachedFile imageFile = imageFetcher.getEntry(adData.ad.imageUrl);
        if (null == imageFile) {
            ErrorReporter.reportMessage(String.format(
                    "ResizableAdImageView LocalCacheFile not available, URL: %s.",
                    adData.ad.imageUrl));
            notifyError(ErrorCode.RESIZABLE_AD_IMAGE_VIEW_NO_MAIN_IMAGE);
        } else {
            final CachedFile mainImageFile = imageFile;
            final com.elvovia.ad.internal.callback.FileReadyCallback callback = new com.elvovia.ad.internal.callback.FileReadyCallback() {
                @Override
                public void onFailed() {
                    ErrorReporter.reportMessage(String.format(
                            "ResizableAdImageView LocalCacheFile can not complete, URL %s, size: %d",
                            mainImageFile.url, mainImageFile.getSize()));
                    ResizableImageView.this.notifyError(ErrorCode.RESIZABLE_AD_IMAGE_VIEW_MAIN_IMAGE_CANNOT_READY);
                }

                @Override
                public void onReady() {
                    // Decoding runs on the thread that calls onReady: the caller when the file is
                    // already complete, otherwise whichever thread runs the pending callbacks.
                    Result<Bitmap> bitmapFileResult = BitmapFactoryUtil.decodeFile(mainImageFile);
                    if (!bitmapFileResult.success) {
                        notifyError(bitmapFileResult.error);
                    } else {
                        imageView = new ImageView(context);
                        imageView.setImageBitmap(bitmapFileResult.value);
                        // View changes are posted to the main handler, since onReady may run on
                        // another thread.
                        mainHandler.post(new SafeTask() {
                            @Override
                            void execute() {
                                ResizableImageView.this.addContent(imageView);
                                ResizableImageView.this.updateTimer.addAdView(ResizableImageView.this);
                                // showAdView may be null; the image is still added and tracked.
                                if (showAdView != null) {
                                    showAdView.run();
                                }
                            }
                        });
                    }
                }
            };
            // Waits for the whole file, then reports readiness or failure to the callback
            com.elvovia.ad.internal.callback.RangeCallback priorityCallback = new com.elvovia.ad.internal.callback.RangeCallback(
                    0, Integer.MAX_VALUE,
                    new Runnable() {
                        @Override
                        public void run() {
                            callback.onReady();
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailed();
                        }
                    }
            );
            // Checking completion and registering the callback under the file's lock means a
            // completion between the two can't be missed.
            synchronized (mainImageFile.lock) {
                if (mainImageFile.completed) {
                    callback.onReady();
                } else {
                    mainImageFile.pendingCallbacks.add(priorityCallback);
                    // Nothing more happens here; the pending callback carries on once the file is
                    // ready or fails.
                    return;
                }
            }
        }
    }

    final void notifyError(ErrorCode errorCode) {
        this.listener.onError(errorCode);
    }

    @Override
    final void onShown() {

    }

    @Override
    final void onTimerUpdate() {
        double ratio;
        // The ratio is read under the shared lock, then the listener is called outside it.
        synchronized (lock) {
            ratio = this.getViewableRatio();
        }
        // onReady is sent on every tick, not only the first, followed by progress at the current
        // wall-clock time.
        this.listener.onReady();
        this.listener.onProgress(System.currentTimeMillis(), ratio);
    }

    @Override
    final void reset() {

    }

    @Override
    final boolean isPaused() {
        return false;
    }

    @Override
    final void setPaused(boolean implicitPause) {

    }

    @Override
    final void setViewCallback(PlayerAction viewCallback) {

    }

    @Override
    final int getMaxDuration() {
        return 0;
    }

    @Override
    final int getDuration() {
        return 0;
    }

    @Override
    final void stop() {

    }

    @Override
    final MoviePlayer getMoviePlayer() {
        return null;
    }

    @Override
    final boolean isSoundEnabled() {
        return false;
    }

    @Override
    final void setSoundEnabled(boolean enabled) {

    }

    @Override
    final boolean isCompleted() {
        return false;
    }

    @Override
    final boolean isPlaying() {
        return false;
    }

    @Override
    final void seekTo(int pos) {

    }

    @Override
    final int getCurrentPosition() {
        return 0;
    }
}
