package com.elvovia.ad.internal.storage;

import androidx.annotation.NonNull;

/**
 * The storage that holds the SDK's cached ad resources.
 */
public final class CacheStorage {
    @NonNull
    public final FileStorage fileStorage;

    public CacheStorage(@NonNull FileStorage fileStorage) {
        this.fileStorage = fileStorage;
    }
}
