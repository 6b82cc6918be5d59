package com.elvovia.ad.internal.beacon;

/**
 * A volume counts as heard when it is not muted and reaches the threshold.
 */
final class VolumeCondition {
    static boolean isMet(double volume, double volumeThreshold) {
        return volume > 0 && volume >= volumeThreshold;
    }
}
