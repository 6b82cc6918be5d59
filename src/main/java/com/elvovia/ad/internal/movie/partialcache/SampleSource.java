package com.elvovia.ad.internal.movie.partialcache;

import androidx.annotation.Nullable;

/**
 * Hands out the samples of one track in order; null while the next one is not available yet.
 */
public interface SampleSource {
    @Nullable
    MediaSample nextSample();
}
