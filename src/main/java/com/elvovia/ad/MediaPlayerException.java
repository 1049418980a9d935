/*
 * Ad error carrying MediaPlayer's what and extra codes, kept as fields and repeated in the
 * message.
 */
package com.elvovia.ad;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.exception.AdException;

final class MediaPlayerException extends AdException {
    final int what;
    final int extra;
    public MediaPlayerException(ErrorCode errorCode, int what, int extra) {
        super(errorCode, "what=" + what + ", extra=" + extra, null);
        this.what = what;
        this.extra = extra;
    }
}
