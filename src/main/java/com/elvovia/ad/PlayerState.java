package com.elvovia.ad;

import android.animation.TimeAnimator;
import android.support.annotation.Nullable;

/**
 * 메인 쓰레드에서 접근하는 플레이어의 상태.
 */
final class PlayerState {

    //======================================================
    // Main thread 상태
    //======================================================

    // tick
    TimeAnimator animator;
    // pause 가 요청되었는지 여부
    boolean pauseRequested;

    // 오디오 재생 상태
    boolean audioEnabled;

    /**
     * Listeners are nullable and checked before every call, so none is required.
     */
    @Nullable
    MoviePlayer.OnPreparedListener preparedListener;

    @Nullable
    MoviePlayer.OnCompletionListener completionListener;

    @Nullable
    MoviePlayer.OnSeekCompleteListener seekCompleteListener;

    @Nullable
    MoviePlayer.OnErrorListener errorListener;

    @Nullable
    MoviePlayer.OnMovieStallListener stallListener;

    /**
     * While stalled, start does nothing until recovery clears it. While seeking, start only clears
     * pauseRequested.
     */
    boolean stalled = false;
    public boolean seeking = false;
}
