package com.elvovia.ad.internal.cache;

import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdResource;
import com.elvovia.ad.internal.storage.ResourceKeys;
import com.elvovia.ad.internal.storage.StorageManager;
import com.elvovia.ad.internal.util.Result;
import com.elvovia.ad.internal.util.VoidResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Indexes cache entries by key in separate movie and image maps, so one key can appear in both.
 * All map access holds lock.
 */
public final class CacheManager {
    @NonNull private final StorageManager storage;

    private final Object lock;

    /**
     * Copied into every entry made by initialize or getOrCreateEntry, so it needs to be assigned
     * before those run.
     */
    @Nullable public Handler handler;
    @NonNull public final HandlerThread thread;

    private final Map<String, CacheFileEntry> movieEntries = new HashMap<String, CacheFileEntry>();
    private final Map<String, CacheFileEntry> imageEntries = new HashMap<String, CacheFileEntry>();

    public CacheManager(
            @NonNull final StorageManager storage
    ) {
        this.storage = storage;
        this.thread = new HandlerThread("LocalCacheFileCollection");
        this.thread.start();
        this.handler = new Handler(this.thread.getLooper());
        this.lock = new Object();
    }

    @Nullable private CacheFileEntry getMovieEntry(@NonNull final String key) {
        synchronized (lock) {
            return movieEntries.get(key);
        }
    }

    @Nullable private CacheFileEntry getImageEntry(@NonNull final String key) {
        synchronized (lock) {
            return imageEntries.get(key);
        }
    }

    @Nullable
    public final CacheFileEntry getEntry(@Nullable final AdResource adResource) {
        if (adResource == null) {
            return null;
        }
        String key = ResourceKeys.buildKey(adResource);
        if (adResource.isMovie) {
            return getMovieEntry(key);
        } else {
            return getImageEntry(key);
        }
    }

    @NonNull
    public final VoidResult initialize() {
        StorageManager storageManager = storage;
        Handler handler = this.handler;
        Result<List<CacheFileEntry>> maybe;

        // Rebuilds entries from the keys on disk. Only Res5 and Res6 keys become entries, and Res5
        // ones are stored as movies.
        Result<List<String>> keys = storageManager.cacheStorage.fileStorage.listKeys();
        if (!keys.success) {
            maybe = Result.failure(keys.error);
        } else {
            List<String> keysValue = keys.value;
            // The set makes each success-marker lookup constant time.
            Set<String> keySet = new HashSet<String>();
            keySet.addAll(keysValue);
            List<CacheFileEntry> entries = new ArrayList<CacheFileEntry>();
            for (String key : keysValue) {
                boolean isRes5 = ResourceKeys.isRes5(key);
                boolean isRes6 = ResourceKeys.isRes6(key);
                if (!isRes5 && !isRes6) {
                    continue;
                }
                // An entry starts ready only if its success marker file was also listed.
                boolean completed = keySet.contains(ResourceKeys.toSuccessKey(key));
                entries.add(new CacheFileEntry(
                        handler,
                        storageManager,
                        key,
                        isRes5,
                        completed));
            }
            maybe = Result.success(entries);
        }

        // VoidResultを返す
        if (!maybe.success) {
            return VoidResult.failed(maybe.error);
        }

        // Entries are built outside the lock and added in one locked step. An existing entry with
        // the same key is replaced.
        synchronized (lock) {
            for (CacheFileEntry entry : maybe.value) {
                if (entry.isMovie) {
                    movieEntries.put(entry.key, entry);
                } else {
                    imageEntries.put(entry.key, entry);
                }
            }
        }
        return VoidResult.ok();
    }

    public final List<CacheFileEntry> getEntriesForAd(final Ad ad) {
        List<CacheFileEntry> entries = new ArrayList<CacheFileEntry>();
        // Missing entries are created, so the list has one entry per resource, in resource order.
        for (AdResource adResource : ad.resources) {
            entries.add(getOrCreateEntry(adResource));
        }
        return entries;
    }

    public final void removeImageEntry(final String key) {
        synchronized (lock) {
            imageEntries.remove(key);
        }
    }

    @Nullable
    public final String getCachedPath(@Nullable final AdResource adResource) {
        if (adResource == null) {
            return null;
        }
        CacheFileEntry entry = getEntry(adResource);
        if (entry == null) {
            return null;
        }
        // No path is returned until the entry is ready.
        if (!entry.isReady()) {
            return null;
        }
        return entry.getFilePath();
    }

    public final List<String> getImageKeys() {
        synchronized (lock) {
            List<String> keys = new ArrayList<String>();
            for (CacheFileEntry entry : imageEntries.values()) {
                keys.add(entry.key);
            }
            return keys;
        }
    }

    @NonNull
    public final CacheFileEntry getOrCreateEntry(@NonNull final AdResource adResource) {
        // Lookup and insert share one lock, so concurrent callers for the same resource get the
        // same entry.
        String key = ResourceKeys.buildKey(adResource);
        synchronized (lock) {
            Map<String, CacheFileEntry> entries =
                    adResource.isMovie ? movieEntries : imageEntries;
            CacheFileEntry entry = entries.get(key);
            if (entry != null) {
                return entry;
            }
            entry = new CacheFileEntry(handler, storage, key, adResource.isMovie, false);
            entries.put(key, entry);
            return entry;
        }
    }

}
