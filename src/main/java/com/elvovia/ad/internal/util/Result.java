/*
 * Carries the outcome of an operation: success with a value, or failure with an AdError. Each
 * factory sets only one of value and error, so callers test success before reading either.
 */
package com.elvovia.ad.internal.util;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;

public class Result<T> {
    public boolean success;
    public AdError error;
    public T value;

    protected Result() {}

    protected Result(boolean success, AdError error, T value) {
        this.success = success;
        this.error = error;
        this.value = value;
    }

    public static <T> Result<T> failure(AdError error) {
        return new Result<>(false, error, null);
    }
    public static <T> Result<T> failureFromCode(ErrorCode errorCode) {
        return failure(new AdError(errorCode));
    }

    public static <T> Result<T> success(T value) {
        return new Result<>(true, null, value);
    }
}
