/*
 * Runs on the extractor's AdHolder to swap in a new MediaCodecRunner over the extractor's data
 * source and the cached file, then starts it. The SafeTask given to startWithCallback, with
 * extractor.callbackHandler, posts a second callback back to the extractor. That callback reads
 * the track index and the video and audio formats from the holder on the extractor's thread and
 * hands them to the listener.
 */
package com.elvovia.ad;

import android.media.MediaFormat;

import com.elvovia.ad.internal.CachedFile;

final class PrepareDecoderAction implements Callback<AdHolder> {
    final MediaCodecExtractorThread extractor;
    final CachedFile file;
    /**
     * Called at most once per start, and only if the holder still has a runner when the posted
     * callback runs.
     */
    final MediaCodecExtractorThread.MediaFormatListener listener;

    PrepareDecoderAction(final MediaCodecExtractorThread extractor, final CachedFile file, final MediaCodecExtractorThread.MediaFormatListener listener) {
        this.extractor = extractor;
        this.file = file;
        this.listener = listener;
    }

    @Override
    public final void onResult(AdHolder holder) {
        // A null file leaves any current runner untouched.
        if (file == null) {
            return;
        }
        // Releases the previous runner before replacing it, so two runners never hold the source
        // at once.
        if (holder.runner != null) {
            holder.runner.release();
        }
        // The holder's field is replaced at once, so actions posted after this one already see the
        // new runner.
        holder.runner = new MediaCodecRunner(new MediaCodecSource(extractor.dataSource, file));
        holder.runner.startWithCallback(new SafeTask() {
            @Override
            final void execute() {
                // Posts back to the extractor before reading formats. The runner is checked again
                // because it may have been released in the meantime.
                extractor.post(new Callback<AdHolder>() {
                    @Override
                    public final void onResult(AdHolder holder) {
                        if (holder.runner != null) {
                            // The values come from whatever runner the holder has when this runs,
                            // which may be a later runner than the one started above.
                            int trackIndex = holder.runner.getVideoTrackIndex();
                            MediaFormat videoFormat = holder.runner.getVideoFormat();
                            MediaFormat audioFormat = holder.runner.getAudioFormat();
                            listener.onMediaFormat(trackIndex, videoFormat, audioFormat);
                        }
                    }
                });
            }
        }, extractor.callbackHandler);
    }
}
