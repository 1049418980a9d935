package com.elvovia.ad;

import android.annotation.TargetApi;
import android.media.MediaDataSource;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvovia.ad.internal.CachedFile;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.callback.RangeCallback;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * MediaDataSource over a cached movie file that may still be downloading. A read past the
 * downloaded bytes waits until they arrive, the download fails or the source is released, so
 * MediaExtractor never mistakes the end of the downloaded part for the end of the movie.
 */
@TargetApi(Build.VERSION_CODES.M)
class MediaCodecSource extends MediaDataSource {
    // Waits are rechecked at this interval even without a wake-up from the cached file.
    private static final long WAIT_MS = 100L;

    @NonNull
    private final AdFileStore store;
    @NonNull
    private final CachedFile file;
    private final Object lock = new Object();

    // access only inside lock.
    @Nullable
    private FileInputStream input;
    private boolean released = false;
    @Nullable
    private ErrorCode error;

    MediaCodecSource(@NonNull AdFileStore store, @NonNull CachedFile file) {
        this.store = store;
        this.file = file;
    }

    /**
     * Reads at most size bytes at position, waiting for the first of them to be downloaded.
     * Returns -1 at the end of a completely cached file and once released; throws when the
     * download failed.
     */
    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        if (size <= 0) {
            return 0;
        }
        FileChannel channel = null;
        long available = 0;
        boolean registered = false;
        while (channel == null) {
            // The cached file is asked outside lock: it may call back into this source while
            // holding its own lock.
            final boolean complete = file.isFullyCached();
            final long downloaded = complete ? Long.MAX_VALUE : file.downloadedBytes();
            synchronized (lock) {
                if (released) {
                    return -1;
                }
                if (error != null) {
                    throw new IOException("Movie download failed: " + error);
                }
                final FileChannel c = position < downloaded ? openChannel() : null;
                if (c != null) {
                    final long length = Math.min(downloaded, c.size());
                    if (position < length) {
                        channel = c;
                        available = length;
                        continue;
                    }
                    if (complete) {
                        return -1;
                    }
                } else if (complete) {
                    // A complete file that cannot be opened will not appear later.
                    error = ErrorCode.STORAGE_FILE_NOT_FOUND_ERROR;
                    continue;
                }
                if (registered) {
                    try {
                        lock.wait(WAIT_MS);
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }
                    continue;
                }
            }
            registered = true;
            waitForByte(position);
        }
        // Positional reads leave the channel's own position alone, so concurrent readers do not
        // disturb each other.
        final int length = (int) Math.min(size, available - position);
        return channel.read(ByteBuffer.wrap(buffer, offset, length), position);
    }

    /**
     * The file length once it is completely cached, -1 (unknown) while it downloads.
     */
    @Override
    public long getSize() throws IOException {
        if (!file.isFullyCached()) {
            return -1;
        }
        synchronized (lock) {
            if (released) {
                return -1;
            }
            final FileChannel c = openChannel();
            return c != null ? c.size() : -1;
        }
    }

    /**
     * Same as release: the extractors close their source only when the runner ends.
     */
    @Override
    public void close() throws IOException {
        release();
    }

    /**
     * Ends waiting and later reads (they return -1) and closes the file.
     */
    final void release() {
        synchronized (lock) {
            released = true;
            lock.notifyAll();
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignore) {
                }
                input = null;
            }
        }
    }

    /**
     * Wakes a waiting read, for example when a new part of the file was cached.
     */
    final void wake() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * Why reads fail, or null while they do not.
     */
    @Nullable
    final ErrorCode getError() {
        synchronized (lock) {
            return error;
        }
    }

    // Must run under lock. Null while the file does not exist yet.
    @Nullable
    private FileChannel openChannel() {
        if (input == null) {
            final Result<FileInputStream> r = store.openInputStream(file);
            if (!r.success) {
                return null;
            }
            input = r.value;
        }
        return input.getChannel();
    }

    // Must not run under lock. Asks the cached file to wake this source when the byte at position
    // is downloaded, or when its download fails.
    private void waitForByte(long position) {
        final int start = (int) Math.min(position, Integer.MAX_VALUE - 1);
        final RangeCallback callback = new RangeCallback(start, start + 1, new Runnable() {
            @Override
            public void run() {
                wake();
            }
        }, new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (error == null) {
                        error = ErrorCode.NETWORK_CONNECTION_ERROR;
                    }
                    lock.notifyAll();
                }
            }
        });
        synchronized (file.lock) {
            if (file.completed) {
                return;
            }
            file.pendingCallbacks.add(callback);
        }
    }
}
