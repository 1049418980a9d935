/*
 * Decides whether every cached file of an ad has been downloaded far enough for a requirement.
 * isSatisfied maps the requirement type to a mode, then asks requiredBytes for each file how many
 * bytes are still missing. Any positive count fails the check.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;

import com.elvovia.ad.internal.CachedFile;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.resource_download.resource_requirement_type.RequirementType;
import com.elvovia.ad.internal.resource_download.resource_requirement_type.ResourceRequirement;

final class PreloadChecker {

    /**
     * 1 << 30 = 1073741824 bytes; requiredBytes returns it for whole-file needs, and download
     * treats a total length at or above it as unknown and sends an open range.
     */
    static final int MAX_BYTE_LENGTH = 1 << 30;

    @NonNull private final AssetCache assetCache;

    PreloadChecker(@NonNull final AssetCache assetCache) {
        this.assetCache = assetCache;
    }

    /**
     * Bytes still missing: 0 once downloaded. MODE_REQUIRED_BYTES counts only up to
     * requiredLength, so 5000 required with 3000 buffered gives 2000, and never less than 0. Any
     * other mode needs MAX_BYTE_LENGTH.
     */
    static int requiredBytes(@NonNull final CachedFile file, final int mode) {
        if (file.isFullyCached()) {
            return 0;
        } else if (mode == ModeFlags.MODE_REQUIRED_BYTES) {
            final int bufferedLength = file.downloadedBytes();
            return Math.max(file.requiredBytes - bufferedLength, 0);
        } else {
            return PreloadChecker.MAX_BYTE_LENGTH;
        }
    }

    final boolean isSatisfied(@NonNull final Ad ad,
                              @NonNull final ResourceRequirement requirement) {
        int mode = 0;
        final int type = requirement.getType();
        // NONE is satisfied before any file is looked at.
        if (type == RequirementType.NONE) {
            return true;
        } else if (type == RequirementType.LOAD || type == RequirementType.PRELOAD
                || type == RequirementType.PLAY || type == RequirementType.RELOAD) {
            mode = ModeFlags.MODE_WHOLE_FILE;
        } else if (type == RequirementType.WARM_UP) {
            mode = ModeFlags.MODE_REQUIRED_BYTES;
        }

        // An ad with no entries passes, as the loop never runs.
        for (final CachedFile file : this.assetCache.getEntries(ad)) {
            if (PreloadChecker.requiredBytes(file, mode) > 0) {
                return false;
            }
        }
        return true;
    }

}
