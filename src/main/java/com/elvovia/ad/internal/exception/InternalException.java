package com.elvovia.ad.internal.exception;

import com.elvovia.ad.internal.ErrorCode;

/**
 * A value the SDK cannot handle, with the error code and the offending value.
 */
public final class InternalException extends Exception {
    public final ErrorCode code;
    public final int value;

    public InternalException(ErrorCode code, int value) {
        super(code.name() + ": " + value);
        this.code = code;
        this.value = value;
    }
}
