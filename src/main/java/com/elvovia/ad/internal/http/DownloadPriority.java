package com.elvovia.ad.internal.http;

/**
 * How urgently a download is wanted, lowest first: DEFAULT, LOADED (the ad is loaded), PLAYING
 * (the movie is playing).
 */
public enum DownloadPriority {
    DEFAULT,
    LOADED,
    PLAYING;

    /**
     * Negative when a is less urgent than b, 0 when equal, positive when more urgent.
     */
    public static int compare(DownloadPriority a, DownloadPriority b) {
        return Integer.compare(a.ordinal(), b.ordinal());
    }
}
