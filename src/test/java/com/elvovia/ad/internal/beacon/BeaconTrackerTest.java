/*
 * Drives one BeaconTrackerGroup of six trackers through position, pause, volume and duration
 * updates, and records each firing as name@position. Succession beacons must not fire across a
 * pause, cumulative beacons add playing time across pauses, and position beacons fire at their
 * position or, past the movie's end, at its duration. The fired list is shared by all callbacks
 * and cleared between phases, so each assertion sees only that phase's firings, in order.
 */
package com.elvovia.ad.internal.beacon;

import static org.junit.Assert.assertEquals;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.ad.AdInfo;
import com.elvovia.ad.internal.ad.beacon.BeaconSpec;
import com.elvovia.ad.internal.ad.beacon.BeaconTiming;
import com.elvovia.ad.internal.ad.beacon.BeaconType;
import com.elvovia.ad.internal.logger.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** When each kind of beacon fires during one playback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BeaconTrackerTest {
    /**
     * Every tracker's callback appends here, so the assertions check both which beacons fired and
     * in what order.
     */
    private final List<String> fired = new ArrayList<>();

    /**
     * Each tracker carries its own label for the fired list; thresholdMs becomes the time its spec
     * waits for.
     */
    private BeaconTracker tracker(final String name, BeaconType type, BeaconTiming timing, long thresholdMs) {
        return new BeaconTracker(new Logger(), new BeaconSpec(type, timing, thresholdMs, 0.5), new BeaconTracker.BeaconCallback() {
            @Override
            public void onBeacon(long position, @NonNull BeaconSpec spec) {
                fired.add(name + "@" + position);
            }
        }, new AdInfo("c1"));
    }

    @Test
    public void beaconsFireOnceWhenTheirTimeIsReached() {
        BeaconTrackerGroup group = new BeaconTrackerGroup(Arrays.asList(
                tracker("movieRun", BeaconType.MOVIE, BeaconTiming.SUCCESSION, 3000),
                tracker("movieTotal", BeaconType.MOVIE, BeaconTiming.CUMULATIVE, 3000),
                tracker("position", BeaconType.MOVIE, BeaconTiming.MOVIE_POSITION, 5000),
                tracker("longPosition", BeaconType.MOVIE, BeaconTiming.MOVIE_POSITION, 9000),
                tracker("heardRun", BeaconType.REAL, BeaconTiming.SUCCESSION, 2000),
                tracker("heardTotal", BeaconType.REAL, BeaconTiming.CUMULATIVE, 2000)));

        // played 0-2000, paused, played 2000-3000: only the total has its 3 s
        group.updatePosition(0);
        group.updatePosition(2000);
        group.pauseAll();
        group.updatePosition(2000);
        group.updatePosition(3000);
        // Only movieTotal fires by 3000: 0-2000 plus 2000-3000 gives it 3000 ms of play, while the
        // pause broke movieRun's unbroken run.
        assertEquals(Arrays.asList("movieTotal@3000"), fired);
        group.updatePosition(5000);
        group.updatePosition(6000);
        // movieTotal is still listed once although play goes on to 6000, so a beacon that has
        // fired does not fire again.
        assertEquals(Arrays.asList("movieTotal@3000", "movieRun@3000", "position@5000"), fired);

        // heard 0-1000 and muted at 1500 (the muted update adds nothing), heard again from 2000
        fired.clear();
        group.updateVolume(0, 1.0);
        group.updateVolume(1000, 1.0);
        group.updateVolume(1500, 0.0);
        group.updateVolume(2000, 0.8);
        group.updateVolume(3000, 0.8);
        // heardTotal fires after the 3000 update, while heardRun has not yet fired.
        assertEquals(Arrays.asList("heardTotal@2000"), fired);
        group.updateVolume(4000, 0.3);
        group.updateVolume(5000, 0.8);
        group.updateVolume(7000, 0.8);
        // heardRun joins only after the later updates, and heardTotal is not repeated.
        assertEquals(Arrays.asList("heardTotal@2000", "heardRun@2000"), fired);

        // a position beacon past the movie's end fires with the duration
        fired.clear();
        group.updateMovieDuration(8000);
        group.updatePosition(9000);
        // longPosition's 9000 lies past the 8000 duration, so reaching 9000 fires it with 8000
        // rather than 9000.
        assertEquals(Arrays.asList("longPosition@8000"), fired);
    }
}
