/*
 * Tracks the download state of one resource file, shared by the code writing it and the readers
 * waiting on its bytes. The store reports what is on disk through reportLoaded and reportOpened.
 * The writer adds bytes through onDataWritten and ends with markDownloaded or setError, and each
 * of these steps wakes the pending RangeCallbacks. Every state change happens under lock, and
 * callbacks are invoked while that lock is still held.
 */
package com.elvovia.ad.internal;

import android.webkit.MimeTypeMap;

import com.elvovia.ad.internal.callback.RangeCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One cached resource file: its url, its name and path on disk, how many bytes are downloaded,
 * whether it is complete or failed, and the callbacks waiting for its bytes. The state is read and
 * written under lock.
 */
public final class CachedFile {
    public final String url;
    public final boolean preload;
    /**
     * Bytes a streamed file needs before it can be used.
     */
    public final int requiredBytes;
    /**
     * The key of its cache entry, the url, as in AdResource.cacheKey.
     */
    public final Object cacheKey;
    /**
     * Guards completed, pendingCallbacks, path, downloaded and error; every method that touches
     * them synchronizes on it, and code adding to pendingCallbacks must hold it too.
     */
    public final Object lock = new Object();
    // guarded by lock
    public boolean completed = false;
    /**
     * A callback leaves this list when its onProgress returns true, or when setError clears the
     * whole list after calling onError on each.
     */
    public final List<RangeCallback> pendingCallbacks = new ArrayList<>();
    private String path = null;
    private int downloaded = 0;
    private ErrorCode error = null;

    /**
     * The file name on disk, from the url; a preloaded and a streamed entry of one url share it.
     * It keeps the url's extension, so the file's type can be told from its path.
     */
    private final String name;

    public CachedFile(String url, boolean preload, int requiredBytes) {
        this.url = url;
        this.preload = preload;
        this.requiredBytes = requiredBytes;
        // The key is the url object itself, so two entries for one url, preloaded and streamed,
        // share a key just as they share a name.
        this.cacheKey = url;
        // getFileExtensionFromUrl gives an empty string when the url has no extension, and then no
        // dot is appended.
        final String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        // Example: a url ending in /clip.mp4 gets the 64-character hex SHA-256 of the whole url
        // plus ".mp4"; a url without an extension gets the bare hex digest.
        this.name = HashUtil.hash(url) + (extension.isEmpty() ? "" : "." + extension);
    }

    public String getName() {
        return name;
    }

    /**
     * The stored name the entry belongs to, so entries are found by a stale stored name.
     */
    public String getAdId() {
        return name;
    }

    /**
     * Fetches of one file on disk run one at a time under this key.
     */
    public String getLockKey() {
        return name;
    }

    /**
     * The bytes a partial fetch asks for.
     */
    public int getSize() {
        return requiredBytes;
    }

    /**
     * The absolute path once the file was read or opened on disk, else null.
     */
    public String getPath() {
        synchronized (lock) {
            return path;
        }
    }

    public boolean isFullyCached() {
        synchronized (lock) {
            return completed;
        }
    }

    public int downloadedBytes() {
        synchronized (lock) {
            return downloaded;
        }
    }

    /**
     * What the store found on disk: the path (null when there is no file), whether its marker
     * says complete, and its size.
     */
    public void reportLoaded(String path, boolean complete, int size) {
        synchronized (lock) {
            // The disk state replaces the in-memory one outright, so downloaded restarts from the
            // size on disk rather than adding to it.
            this.path = path;
            this.completed = complete;
            this.downloaded = size;
            // Callbacks whose range the bytes already on disk cover are satisfied here, before any
            // new byte is written.
            notifyProgress();
        }
    }

    public void reportOpened(String path) {
        synchronized (lock) {
            this.path = path;
        }
    }

    public void onDataWritten(byte[] buffer, int bytesWritten) {
        synchronized (lock) {
            // Counts are cumulative: after reportLoaded with size 1000, writes of 500 and 300
            // bytes leave downloaded at 1800, and each write rechecks every waiting callback.
            downloaded += bytesWritten;
            notifyProgress();
        }
    }

    public void markDownloaded() {
        synchronized (lock) {
            completed = true;
            // Success clears any earlier error, so a file that failed once and was then fetched
            // fully reads as clean.
            error = null;
            notifyProgress();
        }
    }

    /**
     * The download failed; every waiting callback is told and dropped.
     */
    public void setError(ErrorCode errorCode) {
        synchronized (lock) {
            error = errorCode;
            // onError runs while lock is held and before the list is cleared, so no callback can
            // be woken twice or hear of progress after the failure.
            for (RangeCallback callback : pendingCallbacks) {
                callback.onError();
            }
            pendingCallbacks.clear();
        }
    }

    // called under lock
    private void notifyProgress() {
        // Every pending callback sees the current byte count and completion flag; removing through
        // the iterator lets callbacks that report themselves done be dropped during the walk
        // without a ConcurrentModificationException.
        Iterator<RangeCallback> it = pendingCallbacks.iterator();
        while (it.hasNext()) {
            if (it.next().onProgress(downloaded, completed)) {
                it.remove();
            }
        }
    }
}
