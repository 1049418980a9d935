/*
 * Carries the outcome of an operation as a success flag plus either a value or an ErrorCode; each
 * factory method sets one of the two and leaves the other null.
 */
package com.elvovia.ad;

import com.elvovia.ad.internal.ErrorCode;

class Result<T> {
    // 失敗時はerrorがセットされ、valueはnullとなる。
    // 成功時はerrorがnullで、valueがセットされる。
    boolean success;
    ErrorCode error;
    T value;

    protected Result() {

    }
    protected Result(boolean success, ErrorCode error, T value) {
        this.success = success;
        this.error = error;
        this.value = value;
    }

    static <T> Result<T> createError(ErrorCode error) {
        return new Result<>(false, error, null);
    }
    static <T> Result<T> createSuccess(T value) {
        return new Result<>(true, null, value);
    }
}
