package com.elvovia.ad.internal.beacon;

import java.util.List;

/**
 * Forwards each playback event to every tracker in list order. Each tracker ignores events that do
 * not match its type and timing.
 */
public final class BeaconTrackerGroup {
    private List<BeaconTracker> trackers;

    public BeaconTrackerGroup(List<BeaconTracker> trackers) {
        this.trackers = trackers;
    }

    public final void pauseAll() {
        for (BeaconTracker t : trackers) {
            t.onPlaybackPaused();
        }
    }

    public final void updatePosition(long position) {
        for (BeaconTracker t : trackers) {
            t.onPositionChanged(position);
        }
    }

    public final void updateVolume(long position, double volume) {
        for (BeaconTracker t : trackers) {
            t.onVolumeChanged(position, volume);
        }
    }

    public final void updateMovieDuration(long duration) {
        for (BeaconTracker t : trackers) {
            t.onMovieDuration(duration);
        }
    }
}
