/*
 * A checked exception whose errorCode is public and final, so handlers can map the failure without
 * parsing the message.
 */
package com.elvovia.ad.internal.exception;

import com.elvovia.ad.internal.ErrorCode;

/**
 * A failure that carries the SDK error code it stands for.
 */
public class AdException extends Exception {
    public final ErrorCode errorCode;

    public AdException(ErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    /**
     * For an unknown int code read from outside.
     */
    public AdException(ErrorCode errorCode, int code) {
        // The message joins the ErrorCode's string form and the raw code, and no cause is
        // attached.
        super(errorCode + ": " + code);
        this.errorCode = errorCode;
    }
}
