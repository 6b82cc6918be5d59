/*
 * Wraps one optional VideoConfig, held in the field named value.
 */
package com.elvovia.ad.internal.media_config;

import androidx.annotation.Nullable;

public final class MediaSettings {
    @Nullable
    public final VideoConfig value;

    public MediaSettings(@Nullable VideoConfig video) {
        this.value = video;
    }
}
