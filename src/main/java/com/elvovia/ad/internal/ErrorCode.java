/*
 * Lists every internal failure the SDK can raise and pairs each with one FiveAdListener.ErrorCode
 * and a reportable flag, both fixed at construction. Many internal codes fall onto the same public
 * code, so the app cannot tell them apart, while the internal name keeps the exact cause.
 * toPublicError is the only way to reach the public code.
 */
package com.elvovia.ad.internal;

import com.elvovia.ad.FiveAdListener;

/**
 * The SDK's internal error codes. Each maps to the public code the app sees; a reportable code
 * means the resource itself is bad, so the ads using it are dropped.
 */
public enum ErrorCode {
    /**
     * The AD_CHECK_ codes split by cause but reach the app as only three public codes; just the
     * server's refusal to show counts as NO_FILL, and a missing slot config becomes BAD_SLOT_ID.
     */
    AD_CHECK_ERROR_AD_CHECK_SERVER_RESPONDS_NOT_TO_SHOW_AD(FiveAdListener.ErrorCode.NO_FILL, false),
    AD_CHECK_ERROR_MEDIA_CONFIG_NOT_FOUND(FiveAdListener.ErrorCode.NO_CACHED_AD, false),
    AD_CHECK_ERROR_SELECTED_CACHED_AD_CANNOT_BE_LOADED(FiveAdListener.ErrorCode.NO_CACHED_AD, false),
    AD_CHECK_ERROR_SELECTED_CACHED_AD_NOT_FOUND(FiveAdListener.ErrorCode.NO_CACHED_AD, false),
    AD_CHECK_ERROR_SELECTED_FRESH_AD_CANNOT_BE_LOADED(FiveAdListener.ErrorCode.NO_CACHED_AD, false),
    AD_CHECK_ERROR_SLOT_CONFIG_NOT_FOUND(FiveAdListener.ErrorCode.BAD_SLOT_ID, false),
    /**
     * ASSERTION_ERROR, EMPTY, the two unknown message type codes and the two WebView codes all
     * surface as INTERNAL_ERROR and are never reportable.
     */
    ASSERTION_ERROR(FiveAdListener.ErrorCode.INTERNAL_ERROR, false),
    BAD_APP_ID(FiveAdListener.ErrorCode.BAD_APP_ID, false),
    BAD_SLOT_ID(FiveAdListener.ErrorCode.BAD_SLOT_ID, false),
    EMPTY(FiveAdListener.ErrorCode.INTERNAL_ERROR, false),
    EMPTY_MEDIA_CONFIG(FiveAdListener.ErrorCode.NO_CACHED_AD, false),
    ENUM_UNKNOWN_WEB_VIEW_SDK_MESSAGE_TYPE(FiveAdListener.ErrorCode.INTERNAL_ERROR, false),
    ENUM_UNKNOWN_WEB_VIEW_SDK_SPECIFIED_MESSAGE_TYPE(FiveAdListener.ErrorCode.INTERNAL_ERROR, false),
    /**
     * Every player and image view failure, from full or partial caching alike, and
     * HTML_CONTENT_ERROR surface as PLAYER_ERROR with reportable false, so a failed playback never
     * by itself marks the resource as bad.
     */
    FULL_CACHE_MOVIE_PLAYER_ERROR_PREPARE_FAILED(FiveAdListener.ErrorCode.PLAYER_ERROR, false),
    FULL_CACHE_MOVIE_PLAYER_MEDIA_PLAYER_EXCEPTION(FiveAdListener.ErrorCode.PLAYER_ERROR, false),
    FULL_CACHE_MOVIE_PLAYER_SURFACE_CREATE_DATA_EXCEPTION(FiveAdListener.ErrorCode.PLAYER_ERROR, false),
    FULL_CACHE_MOVIE_PLAYER_SURFACE_CREATE_STATE_EXCEPTION(FiveAdListener.ErrorCode.PLAYER_ERROR, false),
    HTML_CONTENT_ERROR(FiveAdListener.ErrorCode.PLAYER_ERROR, false),
    INVALID_STATE(FiveAdListener.ErrorCode.INVALID_STATE, false),
    MOVIE_PLAYER_ERROR(FiveAdListener.ErrorCode.PLAYER_ERROR, false),
    /**
     * Of the five NETWORK_ codes only this one is reportable; connection, interruption, response
     * and server failures share NETWORK_ERROR but leave the resource in use.
     */
    NETWORK_CLIENT_ERROR(FiveAdListener.ErrorCode.NETWORK_ERROR, true),
    NETWORK_CONNECTION_ERROR(FiveAdListener.ErrorCode.NETWORK_ERROR, false),
    NETWORK_INTERRUPTED_ERROR(FiveAdListener.ErrorCode.NETWORK_ERROR, false),
    NETWORK_RESPONSE_ERROR(FiveAdListener.ErrorCode.NETWORK_ERROR, false),
    NETWORK_SERVER_ERROR(FiveAdListener.ErrorCode.NETWORK_ERROR, false),
    NO_CACHED_AD(FiveAdListener.ErrorCode.NO_CACHED_AD, false),
    NO_FILL(FiveAdListener.ErrorCode.NO_FILL, false),
    PARTIAL_CACHE_MOVIE_PLAYER_ERROR_DATA_EXTRACTOR_ERROR(FiveAdListener.ErrorCode.PLAYER_ERROR, false),
    PARTIAL_CACHE_MOVIE_PLAYER_ERROR_PREPARE_FAILED(FiveAdListener.ErrorCode.PLAYER_ERROR, false),
    PARTIAL_CACHE_MOVIE_PLAYER_ERROR_RELEASE_FAILED(FiveAdListener.ErrorCode.PLAYER_ERROR, false),
    PARTIAL_CACHE_MOVIE_PLAYER_ERROR_UNCAUGHT_EXCEPTION(FiveAdListener.ErrorCode.PLAYER_ERROR, false),
    PARTIAL_CACHE_MOVIE_PLAYER_ERROR_VIDEO_PREFILL_FAILED(FiveAdListener.ErrorCode.PLAYER_ERROR, false),
    RESIZABLE_AD_IMAGE_VIEW_MAIN_IMAGE_CANNOT_READY(FiveAdListener.ErrorCode.PLAYER_ERROR, false),
    RESIZABLE_AD_IMAGE_VIEW_NO_MAIN_IMAGE(FiveAdListener.ErrorCode.PLAYER_ERROR, false),
    /**
     * Both storage codes are reportable, so together with NETWORK_CLIENT_ERROR exactly three
     * constants carry true.
     */
    STORAGE_ERROR(FiveAdListener.ErrorCode.STORAGE_ERROR, true),
    STORAGE_FILE_NOT_FOUND_ERROR(FiveAdListener.ErrorCode.STORAGE_ERROR, true),
    SUPPRESSED(FiveAdListener.ErrorCode.SUPPRESSED, false),
    WEBVIEW_INVALID_REQUEST(FiveAdListener.ErrorCode.INTERNAL_ERROR, false),
    WEBVIEW_INVALID_RESPONSE(FiveAdListener.ErrorCode.INTERNAL_ERROR, false);

    /**
     * Never null, since every constant passes a public code.
     */
    private final FiveAdListener.ErrorCode publicError;
    /**
     * True when the error is the resource's own fault (client error, storage), not a passing one.
     */
    public final boolean reportable;

    ErrorCode(FiveAdListener.ErrorCode publicError, boolean reportable) {
        this.publicError = publicError;
        this.reportable = reportable;
    }

    /**
     * The field is read directly, so a null argument throws NullPointerException. Example:
     * STORAGE_FILE_NOT_FOUND_ERROR yields STORAGE_ERROR, the same as STORAGE_ERROR itself.
     */
    public static FiveAdListener.ErrorCode toPublicError(ErrorCode errorCode) {
        return errorCode.publicError;
    }
}
