/*
 * Keeps the SDK's files in a "com.elvovia.ad" folder inside the app's cache directory and answers
 * questions about one file at a time by key. Each query resolves its key through the FileStorage
 * held by cacheStorage and asks the resulting File about itself.
 */
package com.elvovia.ad.internal.storage;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.logger.Logger;
import com.elvovia.ad.internal.util.Result;

import java.io.File;

/**
 * The SDK's on-disk storage: the resource cache in the app's cache directory, and questions about
 * single cached files by key.
 */
public final class StorageManager {
    @NonNull
    public final CacheStorage cacheStorage;

    public StorageManager(@NonNull Context context, @NonNull Logger logger) {
        File directory = new File(context.getCacheDir(), "com.elvovia.ad");
        this.cacheStorage = new CacheStorage(new FileStorage(directory, logger));
    }

    @NonNull
    public Result<Boolean> hasFile(@NonNull String key) {
        // isFile is false for a missing path and for a directory alike.
        return Result.success(cacheStorage.fileStorage.getFile(key).isFile());
    }

    @NonNull
    public Result<Integer> getFileSize(@NonNull String key) {
        // A missing file reports a length of 0, and the long length is narrowed to int.
        return Result.success((int) cacheStorage.fileStorage.getFile(key).length());
    }

    @Nullable
    public String getFilePath(@NonNull String key) {
        File file = cacheStorage.fileStorage.getFile(key);
        // Null unless the key names an existing regular file, so a directory also gives null.
        return file.isFile() ? file.getAbsolutePath() : null;
    }
}
