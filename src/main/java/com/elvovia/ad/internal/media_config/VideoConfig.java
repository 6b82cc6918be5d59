package com.elvovia.ad.internal.media_config;

/**
 * Size of the video frame, in pixels.
 */
public final class VideoConfig {
    public final int width;
    public final int height;

    public VideoConfig(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
