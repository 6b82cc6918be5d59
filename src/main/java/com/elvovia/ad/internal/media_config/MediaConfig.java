/*
 * Holds one media configuration: a URL, a list of sources, optional bitrates and settings, two
 * flags and a bitrate limit. Every field is public, and only enabled can be reassigned after
 * construction. The lists are stored as passed in, not copied.
 */
package com.elvovia.ad.internal.media_config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public final class MediaConfig {
    @NonNull
    public final String url;
    @NonNull
    public final List<MediaSource> sources;
    @NonNull
    public boolean enabled;
    @Nullable
    public final List<Integer> bitrates;
    @Nullable
    public final MediaSettings extraSettings;
    public final boolean skippable;
    public final int maxBitrate;
    public final boolean muted;

    public MediaConfig(@NonNull String url, @NonNull List<MediaSource> sources, boolean enabled, @Nullable List<Integer> bitrates, @Nullable MediaSettings extraSettings, boolean skippable, int maxBitrate, boolean muted) {
        this.url = url;
        this.sources = sources;
        this.enabled = enabled;
        this.bitrates = bitrates;
        this.extraSettings = extraSettings;
        this.skippable = skippable;
        this.maxBitrate = maxBitrate;
        this.muted = muted;
    }
}
