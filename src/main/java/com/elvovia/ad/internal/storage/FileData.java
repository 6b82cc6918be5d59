package com.elvovia.ad.internal.storage;

import androidx.annotation.NonNull;

/**
 * The bytes of a stored file; data[0, length) holds them.
 */
public final class FileData {
    @NonNull
    public final byte[] data;
    public final int length;

    public FileData(@NonNull byte[] data, int length) {
        this.data = data;
        this.length = length;
    }
}
