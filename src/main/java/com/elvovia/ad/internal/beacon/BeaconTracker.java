package com.elvovia.ad.internal.beacon;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.ad.AdInfo;
import com.elvovia.ad.internal.ad.beacon.BeaconSpec;
import com.elvovia.ad.internal.ad.beacon.BeaconTiming;
import com.elvovia.ad.internal.ad.beacon.BeaconType;
import com.elvovia.ad.internal.logger.Logger;

/**
 * Fires its beacon at most once. MOVIE beacons fire on playback position or time played. REAL
 * beacons fire on time spent while VolumeCondition holds.
 */
public final class BeaconTracker {

    @NonNull
    private final Logger logger;
    @NonNull
    private final BeaconSpec beaconSpec;
    @NonNull
    private final BeaconCallback listener;
    @NonNull
    private final AdInfo adInfo;

    public interface BeaconCallback {
        void onBeacon(long position, @NonNull BeaconSpec spec);
    }

    private long lastPositionMs;
    private long accumulatedMs;
    private boolean tracking;
    private boolean fired;

    public BeaconTracker(
            @NonNull Logger logger,
            @NonNull BeaconSpec beaconSpec,
            @NonNull BeaconCallback listener,
            @NonNull AdInfo adInfo) {
        this.logger = logger;
        this.beaconSpec = beaconSpec;
        this.listener = listener;
        this.adInfo = adInfo;
        lastPositionMs = 0;
        accumulatedMs = 0;
        tracking = false;
        fired = false;
    }

    /**
     * fired is set before the callback, so every handler ignores events that arrive afterwards,
     * including any raised from inside the callback.
     */
    private void fire(long positionMs) {
        fired = true;
        listener.onBeacon(positionMs, beaconSpec);
    }

    // stops tracking; a SUCCESSION beacon also loses its accumulated time
    public final void onPlaybackPaused() {
        if (fired) return;
        // Pauses affect only MOVIE beacons; REAL beacons start and stop on volume events.
        if (beaconSpec.type != BeaconType.MOVIE) return;
        if (!tracking) return;

        if (beaconSpec.timing == BeaconTiming.SUCCESSION) {
            accumulatedMs = 0;
        }
        tracking = false;
    }

    // position is unit of ms
    public final void onPositionChanged(long positionMs) {
        if (fired) return;
        if (beaconSpec.type != BeaconType.MOVIE) return;
        // MOVIE_POSITION uses the absolute position, not accumulated time. With threshold 5000, it
        // fires at the first position of 5000 or more.
        if (beaconSpec.timing == BeaconTiming.MOVIE_POSITION) {
            if (positionMs >= beaconSpec.thresholdMs) {
                fire(positionMs);
            }
            return;
        }

        // The first update after a start or pause only sets the baseline. Updates 1000, 2000, 3500
        // accumulate 2500.
        if (tracking) {
            if (positionMs >= lastPositionMs) {
                accumulatedMs += positionMs - lastPositionMs;
            } else {
                // position moved backwards: this interval is not accumulated
                tracking = true;
            }
        } else {
            tracking = true;
        }

        // Reports the accumulated time as the position, not the current playback position.
        if (accumulatedMs >= beaconSpec.thresholdMs) {
            fire(accumulatedMs);
        }
        lastPositionMs = positionMs;
    }

    // position is unit of ms
    public final void onVolumeChanged(long positionMs, double volume) {
        if (fired) return;
        if (beaconSpec.type != BeaconType.REAL) return;
        if (VolumeCondition.isMet(volume, beaconSpec.volumeThreshold)) {
            if (tracking) {
                long delta = positionMs - lastPositionMs;
                if (delta > 0) {
                    accumulatedMs += delta;
                }
            } else {
                tracking = true;
            }
            if (accumulatedMs >= beaconSpec.thresholdMs) {
                fire(accumulatedMs);
            }
        } else /* mute */ {
            // Leaving the volume condition ends the run. Only SUCCESSION discards its time; other
            // timings keep adding across runs.
            if (tracking) {
                if (beaconSpec.timing == BeaconTiming.SUCCESSION) {
                    accumulatedMs = 0;
                }
                tracking = false;
            }
        }
        lastPositionMs = positionMs;
    }

    // call when movie duration is calculated
    public final void onMovieDuration(long movieDuration) {
        if (fired) return;

        // Only MOVIE_POSITION beacons fire from the duration. Other MOVIE beacons wait for
        // position updates.
        if (beaconSpec.type != BeaconType.MOVIE) return;
        if (beaconSpec.timing != BeaconTiming.MOVIE_POSITION) return;

        // sanity check duration
        if (movieDuration < beaconSpec.thresholdMs) {
            logger.log(
                    String.format(
                            "eventThresholdMs is larger than movie duration. ccid = %s, thresholdMs = %d, (estimated) movie duration = %d",
                            adInfo.getCcid(),
                            beaconSpec.thresholdMs,
                            movieDuration));
        }

        // Fires even when the threshold exceeds the duration; that case is only logged.
        fire(movieDuration);
    }
}
