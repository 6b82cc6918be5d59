package com.elvovia.ad.internal.cache;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.storage.FileData;
import com.elvovia.ad.internal.storage.FileStorage;
import com.elvovia.ad.internal.storage.FileWriter;
import com.elvovia.ad.internal.storage.ResourceKeys;
import com.elvovia.ad.internal.storage.StorageManager;
import com.elvovia.ad.internal.util.Result;

import java.util.ArrayList;
import java.util.List;

/**
 * One cached resource, identified by key and isMovie. ready means the success marker was written.
 * Listeners wait until then, and each is notified once on handler.
 */
public final class CacheFileEntry {

    public interface ReadCallback {
        void onReady();

        void onError2(@NonNull AdError error);
    }

    public interface CacheFileListener {
        void onError(@NonNull AdError error);

        void onLoaded(@NonNull FileData data);
    }

    @Nullable
    private BitmapCacheEntry bitmapEntry;

    /**
     * Guards ready, listeners and bitmapEntry.
     */
    public final Object lock = new Object();
    @NonNull public final Handler handler;
    @NonNull public final StorageManager storage;
    @NonNull public final String key;
    final boolean isMovie;
    public boolean ready;

    @NonNull List<CacheFileListener> listeners;

    public CacheFileEntry(
            @NonNull Handler handler,
            @NonNull StorageManager storage,
            @NonNull String key,
            boolean isMovie,
            boolean ready) {
        this.handler = handler;
        this.storage = storage;
        this.key = key;
        this.isMovie = isMovie;
        this.ready = ready;
        this.listeners = new ArrayList<>();
        this.bitmapEntry = null;
    }

    /**
     * Created on the first call. Later calls return the same entry even for a different url or
     * handler.
     */
    @NonNull
    final BitmapCacheEntry getBitmapEntry(@NonNull final String url, @NonNull Handler handler) {
        synchronized (lock) {
            if (bitmapEntry == null) {
                bitmapEntry = new BitmapCacheEntry(this, url, handler);
            }
            return bitmapEntry;
        }
    }

    public final Result<FileWriter> openWriter(int size, @NonNull FileWriter.Listener listener) {
        FileStorage fileStorage = storage.cacheStorage.fileStorage;
        return FileWriter.open(fileStorage.getFile(key), size, handler, listener, fileStorage.logger);
    }

    /**
     * A listener added after ready triggers its own notification. Earlier ones are notified by
     * readAsync.
     */
    public final void addListener(@NonNull CacheFileListener listener) {
        boolean isReady;
        synchronized (lock) {
            listeners.add(listener);
            isReady = ready;
        }
        if (isReady) {
            notifyListeners();
        }
    }

    // create empty success entry to mark the resource is cached
    public final void readAsync(@NonNull final ReadCallback callback) {

        // create empty entry and notify listeners on ready
        handler.post(
                new Runnable() {
                    @Override
                    public final void run() {
                        // Runs on handler. The empty file under the success key marks the resource
                        // complete; CacheManager.initialize checks for it on start-up.
                        Result<?> maybe =
                                storage.cacheStorage.fileStorage.writeFile(ResourceKeys.toSuccessKey(key), new byte[0]);

                        if (!maybe.success) {
                            callback.onError2(maybe.error);
                        } else {
                            final boolean shouldNotify;
                            // ready and the listener check share one lock. Any listener added
                            // after this sees ready and notifies by itself.
                            synchronized (lock) {
                                ready = true;
                                shouldNotify = !listeners.isEmpty();
                            }
                            callback.onReady();
                            if (shouldNotify) {
                                notifyListeners();
                            }
                        }
                    }
                });
    }

    public final boolean isReady() {
        synchronized (lock) {
            return ready;
        }
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        // Equality uses only key and isMovie, matching hashCode.
        if (o == null || getClass() != o.getClass()) return false;
        CacheFileEntry that = (CacheFileEntry) o;
        return isMovie == that.isMovie && key.equals(that.key);
    }

    /**
     * A missing file counts as size 0, not as an error.
     */
    public final Result<Integer> getFileSize() {
        Result<Boolean> maybe = storage.hasFile(key);

        if (!maybe.success) {
            return Result.failure(maybe.error);
        }

        if (!maybe.value) {
            return Result.success(0);
        }

        return storage.getFileSize(key);
    }

    @Nullable
    public final String getFilePath() {
        return storage.getFilePath(key);
    }

    final void notifyListeners() {
        handler.post(
                new Runnable() {
                    @Override
                    public final void run() {
                        // All pending listeners are taken at once, so each is notified once. An
                        // empty list means an earlier posted run already took them.
                        final List<CacheFileListener> savedListeners;
                        synchronized (lock) {
                            if (listeners.isEmpty()) {
                                return;
                            }
                            savedListeners = listeners;
                            listeners = new ArrayList<>();
                        }

                        // The file is loaded once per batch, and the same FileData goes to every
                        // listener.
                        final Result<FileData> maybe =
                                storage.cacheStorage.fileStorage.loadFile(key);

                        if (maybe.success) {
                            for (CacheFileListener listener : savedListeners) {
                                listener.onLoaded(maybe.value);
                            }
                        } else {
                            for (CacheFileListener listener : savedListeners) {
                                listener.onError(maybe.error);
                            }
                        }
                    }
                });
    }

    @Override
    public final int hashCode() {
        // Must agree with equals: the same key and isMovie give the same hash.
        return key.hashCode() * 31 + (isMovie ? 1 : 0);
    }
}
