package com.elvovia.ad.internal.ad;

import androidx.annotation.NonNull;

/**
 * One file an ad needs, fetched from url. Movies are stored under "res-5." keys and images under
 * "res-6." keys, which is how CacheManager.initialize tells them apart again, so isRes5 follows
 * isMovie. dataReady is set once the whole file is cached.
 */
public final class AdResource {
    @NonNull
    public final String url;
    public final boolean isMovie;
    public final boolean isRes5;
    public volatile boolean dataReady;

    public AdResource(@NonNull String url, boolean isMovie) {
        this.url = url;
        this.isMovie = isMovie;
        this.isRes5 = isMovie;
    }

    public boolean isDataReady() {
        return dataReady;
    }
}
