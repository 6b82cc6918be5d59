/*
 * An immutable error value: a required ErrorCode plus an optional message and cause.
 */
package com.elvovia.ad.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * An error of the SDK: its code, with an optional message and cause.
 */
public final class AdError {
    @NonNull
    public final ErrorCode code;
    @Nullable
    public final String message;
    @Nullable
    public final Throwable cause;

    public AdError(@NonNull ErrorCode code) {
        this(code, null, null);
    }

    public AdError(@NonNull ErrorCode code, @Nullable String message, @Nullable Throwable cause) {
        this.code = code;
        this.message = message;
        this.cause = cause;
    }

    @Override
    public String toString() {
        // The cause never appears; with a message the text reads like
        // MOVIE_REQUEST_UNEXPECTED_RESPONSE: HTTP 500, otherwise it is just the code name.
        return message == null ? code.name() : code.name() + ": " + message;
    }
}
