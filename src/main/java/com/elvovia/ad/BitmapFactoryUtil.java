package com.elvovia.ad;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;

import com.elvovia.ad.internal.CachedFile;
import com.elvovia.ad.internal.ErrorCode;

/**
 * Decodes cached image files into bitmaps.
 */
final class BitmapFactoryUtil {
    private BitmapFactoryUtil() {
    }

    /**
     * Fails with STORAGE_FILE_NOT_FOUND_ERROR when the file has no path on disk, and with
     * STORAGE_ERROR when its bytes cannot be decoded (or do not fit in memory).
     */
    @NonNull
    static Result<Bitmap> decodeFile(@NonNull CachedFile file) {
        final String path = file.getPath();
        if (path == null) {
            return Result.createError(ErrorCode.STORAGE_FILE_NOT_FOUND_ERROR);
        }
        try {
            final Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap == null) {
                return Result.createError(ErrorCode.STORAGE_ERROR);
            }
            return Result.createSuccess(bitmap);
        } catch (OutOfMemoryError e) {
            return Result.createError(ErrorCode.STORAGE_ERROR);
        }
    }
}
