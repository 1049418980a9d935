/*
 * Result with no value: success carries a null error, failure the given error code, both made
 * through the static factories.
 */
package com.elvovia.ad;

import com.elvovia.ad.internal.ErrorCode;

final class LoadResult extends Result<Void> {

    private LoadResult(final boolean success, final ErrorCode reason) {
        super(success, reason, null);
    }

    static LoadResult success() {
        return new LoadResult(true, null);
    }

    static LoadResult failure(final ErrorCode reason) {
        return new LoadResult(false, reason);
    }
}
