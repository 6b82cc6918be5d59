package com.elvovia.ad.internal.media_config;

import androidx.annotation.NonNull;

/**
 * One encoding of the movie: where it is and its bitrate.
 */
public final class MediaSource {
    @NonNull
    public final String url;
    public final int bitrate;

    public MediaSource(@NonNull String url, int bitrate) {
        this.url = url;
        this.bitrate = bitrate;
    }
}
