package com.elvovia.ad.internal.ad;

import androidx.annotation.NonNull;

/**
 * The movie file of an ad, downloaded from url.
 */
public final class MovieAsset {
    @NonNull
    public final String url;

    public MovieAsset(@NonNull String url) {
        this.url = url;
    }
}
