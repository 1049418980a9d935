/*
 * Downloads an ad file over HTTP into the file store, resuming after the bytes already stored.
 * fetch runs under the lock pool, so jobs with the same lock key never overlap; inside, the store
 * entry is loaded, a fully cached file returns at once, and otherwise download sends a range
 * request. The body then streams through writeStream and writeChunk into the append stream, and
 * the entry is marked successful only once the response reaches the end of the file. Storage
 * failures and some client errors are also reported to the error handler.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;

import com.elvovia.ad.internal.CachedFile;
import com.elvovia.ad.internal.ErrorCode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

// ResourceFetcher の実装としてのHttpResourceFetcher クラスファイル
class HttpResourceFetcher implements ResourceFetcher {

    private static final String TAG = "com.elvovia.ad.cs";
    @NonNull private final KeyedLockPool lockPool;
    @NonNull private final DownloadErrorHandler errorHandler;

    final AdFileStore store;

    HttpResourceFetcher(@NonNull final AdFileStore store,
                        @NonNull final KeyedLockPool lockPool,
                        @NonNull final DownloadErrorHandler errorHandler) {
        this.store = store;
        this.lockPool = lockPool;
        this.errorHandler = errorHandler;
    }

    @Override
    @NonNull
    public final LoadResult fetch(@NonNull final CachedFile file, final int totalLength) {
        // Files sharing this key are fetched one after another, never at the same time.
        final String lockStr = file.getLockKey();

        // The job keeps its outcome in result because runExclusive takes a Runnable and returns
        // nothing; if execute throws, SafeTask swallows it and result stays the EMPTY failure.
        final FetchJob fetchJob = new FetchJob() {
            @Override
            final void execute() {
                // The entry is loaded first; if that fails, its result is returned and no network
                // request is made.
                final LoadResult storeResult = store.loadAdFile(file);
                if (!storeResult.success) {
                    result = storeResult;
                    return;
                }

                // Checked after taking the lock, so a file finished by an earlier holder of the
                // same key is not downloaded again.
                if (file.isFullyCached()) {
                    result = LoadResult.success();
                    return;
                }

                final LoadResult downloadResult = download(file, totalLength);
                if (!downloadResult.success) {
                    result = LoadResult.failure(downloadResult.error);
                } else {
                    result = LoadResult.success();
                }
            }
        };

        try {
            this.lockPool.runExclusive(lockStr, fetchJob);
        } catch (final InterruptedException e) {
            // Only waiting for the lock can throw this, so the job never ran.
            return LoadResult.failure(ErrorCode.NETWORK_INTERRUPTED_ERROR);
        }

        return fetchJob.result;
    }

    @NonNull
    final LoadResult download(@NonNull final CachedFile file, final int totalLength) {

        // Bytes already stored form the start of the range, so a resumed download asks only for
        // the rest.
        final int downloadedBytes = file.downloadedBytes();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(file.url).openConnection();
            // A connect timeout lands in the IOException catch as NETWORK_CONNECTION_ERROR, while
            // a read timeout during streaming is an InterruptedIOException and gives
            // NETWORK_INTERRUPTED_ERROR.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setUseCaches(true);
            conn.setDoInput(true);

            // A length below MAX_BYTE_LENGTH gets a closed range ending at totalLength - 1: with
            // 3000 bytes stored and totalLength 5000 the header is bytes=3000-4999. With all 5000
            // stored it becomes bytes=5000-4999, which the 416 branch handles. At MAX_BYTE_LENGTH
            // or above, an open range is sent only when something is stored.
            if (totalLength < PreloadChecker.MAX_BYTE_LENGTH) {
                final String byteRangeHeader = "bytes=" + downloadedBytes + "-" + (totalLength - 1);
                conn.setRequestProperty("Range", byteRangeHeader);
            } else if (downloadedBytes > 0) {
                // MAX_BYTE_LENGTHの場合もrangeRequestをする。
                final String byteRangeHeader = "bytes=" + downloadedBytes + '-';
                conn.setRequestProperty("Range", byteRangeHeader);
            }

            conn.connect();

            final int responseCode = conn.getResponseCode();

            if (200 <= responseCode && responseCode < 300) {
                if (responseCode == 200 && downloadedBytes > 0) {
                    // The server ignored the range and sends the whole body: the file starts over.
                    store.deleteEntry(file.getName());
                    store.loadAdFile(file);
                }
                // return InputStream if connection is success.
                final LoadResult writeResult = writeStream(conn.getInputStream(), file);
                if (!writeResult.success) {
                    return writeResult;
                }
                // Completion defaults to true, so a response without Content-Range, such as a
                // plain 200, counts as the whole file.
                boolean requestedCompleted = true;
                // content-rangeをチェックして、レンジリクエストが最終までとれているかチェックする
                final String resHeader = conn.getHeaderField("content-range");
                if (resHeader != null) {
                    // "bytes 0-4999/5000" splits into "bytes 0-4999" and "5000"; the range end
                    // 4999 plus one equals the total, so the file is complete. With "bytes
                    // 0-2999/5000" the total exceeds 3000, and the file stays incomplete for a
                    // later fetch.
                    final String[] parts = resHeader.split("/", 2);
                    final String[] bytesParts = parts[0].split("-");
                    final String rangeEnd = bytesParts[1];
                    final String total = parts[1];
                    // An unknown total ("*") leaves the file incomplete.
                    if ("*".equals(total) || Integer.parseInt(total, 10) > Integer.parseInt(rangeEnd, 10) + 1) {
                        requestedCompleted = false;
                    }
                }
                if (requestedCompleted) {
                    // Only a complete body is committed; a failed commit is both reported and
                    // returned.
                    final LoadResult fileError = store.markSuccess(file);
                    if (!fileError.success) {
                        this.errorHandler.onError(file, fileError.error);
                        return fileError;
                    }
                    file.markDownloaded();
                }
            } else {
                // 416 なら commit をする。それ以外ならエラーを返す。
                if (responseCode == 416) {
                    // 416 means the requested range is not satisfiable, which here follows a range
                    // starting at or past the end, so the stored bytes are committed as the whole
                    // file.
                    final LoadResult storeResult = store.markSuccess(file);
                    if (storeResult.success) {
                        file.markDownloaded();
                    }
                    return storeResult;
                } else if (responseCode / 100 == 3) {
                    this.errorHandler.onError(file, ErrorCode.NETWORK_CLIENT_ERROR);
                    return LoadResult.failure(ErrorCode.NETWORK_CLIENT_ERROR);
                } else if (responseCode / 100 == 4) {
                    this.errorHandler.onError(file, ErrorCode.NETWORK_CLIENT_ERROR);
                    return LoadResult.failure(ErrorCode.NETWORK_CLIENT_ERROR);
                } else if (responseCode / 100 == 5) {
                    return LoadResult.failure(ErrorCode.NETWORK_SERVER_ERROR);
                } else {
                    return LoadResult.failure(ErrorCode.NETWORK_CONNECTION_ERROR);
                }
            }
        } catch (final MalformedURLException e) {
            // MalformedURLException is an IOException, so it is caught first to be told apart.
            this.errorHandler.onError(file, ErrorCode.NETWORK_CLIENT_ERROR);
            return LoadResult.failure(ErrorCode.NETWORK_CLIENT_ERROR);
        } catch (final IOException e) {
            return LoadResult.failure(ErrorCode.NETWORK_CONNECTION_ERROR);
        } finally {
            // Closes the response's stream and its connection.
            if (conn != null) {
                conn.disconnect();
            }
        }

        // Reached after any 2xx whose body was written: a partial range still returns success,
        // leaving the rest to a later fetch.
        return LoadResult.success();
    }

    @NonNull
    private LoadResult writeChunk(@NonNull final CachedFile storeFile,
                                  @NonNull final FileChannel fileChannel,
                                  final long basePosition, @NonNull final byte[] buffer,
                                  final int bytesRead) throws IOException {

        try {
            // The wrap covers only the bytes just read, so the stale tail of the buffer is never
            // written.
            final ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, 0, bytesRead);
            int totalWrites = 0;
            // 無限ループを避ける
            for (int retryCount = 0; retryCount < 128
                    && totalWrites < bytesRead; retryCount++) {
                // A write may store fewer bytes than remain, so writing repeats up to 128 times; a
                // buffer still not drained throws an IOException, which writeStream turns into
                // STORAGE_ERROR.
                totalWrites += fileChannel.write(byteBuffer);
            }
            if (totalWrites < bytesRead) {
                throw new IOException("FileChannel can not complete writing. Maybe DiskFull.");
            }
        } catch (final InterruptedIOException e) {
            // 書き込み開始位置まで切り詰めてから書き直す
            writeChunk(storeFile, fileChannel.truncate(basePosition), basePosition, buffer,
                    bytesRead);
            // Even when the rewrite succeeds, the interruption is returned as a failure, which
            // ends the loop in writeStream.
            return LoadResult.failure(ErrorCode.NETWORK_INTERRUPTED_ERROR);
        }

        // Reached only after every byte of the chunk went to the channel.
        storeFile.onDataWritten(buffer, bytesRead);

        return LoadResult.success();
    }

    @NonNull
    private LoadResult writeStream(@NonNull final InputStream stream,
                                   @NonNull final CachedFile file) {
        // A failure to open the stream is recorded on the file as well as returned.
        final Result<FileOutputStream> openResult = store.openAppendStream(file);
        if (!openResult.success) {
            file.setError(openResult.error);
            return LoadResult.failure(openResult.error);
        }
        final FileOutputStream fos = openResult.value;

        try {
            final FileChannel fileChannel = fos.getChannel();
            final byte[] buffer = new byte[16384];
            int bytesReadOrStatus;
            while (true) {
                try {
                    // read blocks until data, end of stream or an error arrives; a read timeout is
                    // an InterruptedIOException and is caught before the general IOException.
                    bytesReadOrStatus = stream.read(buffer);
                } catch (final InterruptedIOException e) {
                    return LoadResult.failure(ErrorCode.NETWORK_INTERRUPTED_ERROR);
                } catch (final IOException e) {
                    return LoadResult.failure(ErrorCode.NETWORK_CONNECTION_ERROR);
                }
                if (bytesReadOrStatus < 0) {
                    break;
                }
                // A read of 0 bytes loops again without writing.
                if (bytesReadOrStatus > 0) {
                    // The channel position before writing is the chunk's start, so an interrupted
                    // write can be truncated back to it.
                    final LoadResult writeResult = writeChunk(file, fileChannel,
                            fileChannel.position(), buffer, bytesReadOrStatus);
                    if (!writeResult.success) {
                        return writeResult;
                    }
                }
            }
        } catch (IOException e) {
            // Only write and position failures reach here, since read failures are caught inside
            // the loop.
            errorHandler.onError(file, ErrorCode.STORAGE_ERROR);
            return LoadResult.failure(ErrorCode.STORAGE_ERROR);
        } finally {
            try {
                // Closing runs on every path, and a close failure replaces whatever result was
                // being returned with STORAGE_ERROR.
                fos.close();
            } catch (IOException closeEx) {
                this.errorHandler.onError(file, ErrorCode.STORAGE_ERROR);
                return LoadResult.failure(ErrorCode.STORAGE_ERROR);
            }
        }

        return LoadResult.success();
    }

    abstract class FetchJob extends SafeTask {
        @NonNull LoadResult result = LoadResult.failure(ErrorCode.EMPTY);
    }
}
