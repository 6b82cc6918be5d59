package com.elvovia.ad.internal.ad.beacon;

/**
 * SUCCESSION counts only uninterrupted time, CUMULATIVE adds up every run, MOVIE_POSITION looks
 * at the playback position itself.
 */
public enum BeaconTiming {
    SUCCESSION,
    CUMULATIVE,
    MOVIE_POSITION
}
