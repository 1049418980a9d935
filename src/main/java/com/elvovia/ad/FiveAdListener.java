package com.elvovia.ad;

/**
 * Receives an ad's events on the main thread.
 */
public interface FiveAdListener {

    /**
     * The error codes the app sees; each has a stable int code.
     */
    enum ErrorCode {
        NETWORK_ERROR(1),
        NO_CACHED_AD(2),
        BAD_APP_ID(3),
        STORAGE_ERROR(4),
        INTERNAL_ERROR(5),
        INVALID_STATE(6),
        PLAYER_ERROR(7),
        NO_FILL(8),
        SUPPRESSED(9),
        BAD_SLOT_ID(10);

        private final int value;

        ErrorCode(int value) {
            this.value = value;
        }

        public int toInt() {
            return value;
        }
    }

    void onFiveAdLoad(FiveAdInterface ad);

    void onFiveAdError(FiveAdInterface ad, ErrorCode errorCode);

    void onFiveAdClick(FiveAdInterface ad);

    void onFiveAdClose(FiveAdInterface ad);

    void onFiveAdStart(FiveAdInterface ad);

    void onFiveAdPause(FiveAdInterface ad);

    void onFiveAdResume(FiveAdInterface ad);

    void onFiveAdViewThrough(FiveAdInterface ad);

    void onFiveAdReplay(FiveAdInterface ad);

    void onFiveAdStall(FiveAdInterface ad);

    void onFiveAdRecover(FiveAdInterface ad);

    void onFiveAdImpressionImage(FiveAdInterface ad);
}
