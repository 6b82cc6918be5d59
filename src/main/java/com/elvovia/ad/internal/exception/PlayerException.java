package com.elvovia.ad.internal.exception;

import com.elvovia.ad.internal.ErrorCode;

/**
 * A failure of the movie player (decoder creation or configuration), handed to its error callback.
 */
public final class PlayerException extends Exception {
    public final ErrorCode code;

    public PlayerException(ErrorCode code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }
}
