package com.elvovia.ad.internal.ad.beacon;

/**
 * MOVIE beacons follow the playback position; REAL beacons follow time heard at volume.
 */
public enum BeaconType {
    MOVIE,
    REAL
}
