package com.elvovia.ad.internal.ad.beacon;

import androidx.annotation.NonNull;

/**
 * When a beacon fires: its type and timing, the time (or position) threshold in ms, and for REAL
 * beacons the volume that counts as heard.
 */
public final class BeaconSpec {
    @NonNull
    public final BeaconType type;
    @NonNull
    public final BeaconTiming timing;
    public final long thresholdMs;
    public final double volumeThreshold;

    public BeaconSpec(@NonNull BeaconType type, @NonNull BeaconTiming timing, long thresholdMs, double volumeThreshold) {
        this.type = type;
        this.timing = timing;
        this.thresholdMs = thresholdMs;
        this.volumeThreshold = volumeThreshold;
    }
}
