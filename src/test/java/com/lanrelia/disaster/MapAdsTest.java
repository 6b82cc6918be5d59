/*
 * Checks the ad setup that the local server dictates. AdCommands.select sets the ad network name
 * and two interstitial numbers on the server before the activity is built. The test agrees to the
 * EULA, then waits for the banner slot to hold that network's view and for its debug log of a
 * failed fill. It checks that the chosen name is stored in preferences. A marker's info window
 * click must pass the name and both numbers to the info screen.
 */
package com.lanrelia.disaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.util.Log;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.socdm.d.adgeneration.ADG;

import localserver.AdCommands;
import localserver.LocalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The ad network is the server's choice: the map's banner slot asks that network for an ad and gets
 * its failure call, and the info screen is told the network and the interstitial settings.
 */
@RunWith(RobolectricTestRunner.class)
public class MapAdsTest {
    private GoogleMap map;

    @After
    public void stop() {
        // Puts back a selection with 0 and 4 before the server stops, so this test's 1 and 3 do
        // not carry over.
        AdCommands.select("adgeneration", 0, 4);
        LocalServer.stop();
    }

    @Test
    public void bannerOfTheSelectedNetworkFailsToFillAndTheInfoScreenGetsTheSelection() throws Exception {
        // 1 and 3 come back below as interstitial_trigger and interstitial_interval.
        AdCommands.select("adgeneration", 1, 3);
        LocalServer.start();
        AndroidHost.startWorkManager();
        DisasterMapActivity activity = Robolectric.buildActivity(DisasterMapActivity.class).setup().get();
        RelativeLayout adGroup = activity.findViewById(R.id.activity_map_rlayout_adGroup);
        // ads wait for the EULA to be agreed to
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Exactly one child, and it must be the network's banner view.
        DisasterMapActivityTest.waitFor(() -> adGroup.getChildCount() == 1 && adGroup.getChildAt(0) instanceof ADG);
        // With no ad to serve, the banner logs NO_AD at debug level under the ADG tag.
        DisasterMapActivityTest.waitFor(() -> ShadowLog.getLogsForTag("ADG").stream()
                .anyMatch(log -> log.type == Log.DEBUG && log.msg.equals("onFailedToReceiveAd: NO_AD")));
        assertEquals("adgeneration", activity.getSharedPreferences("ascto", 0).getString("ad_selector_last_ad_name", null));

        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.activity_map_fragment_map)).getMapAsync(m -> map = m);
        DisasterMapActivityTest.waitFor(() -> map != null && !map.getMarkers().isEmpty());
        // Called directly with the first marker instead of opening its window.
        activity.onInfoWindowClick(map.getMarkers().get(0));
        Intent toInfo = shadowOf(activity).getNextStartedActivity();
        assertEquals("adgeneration", toInfo.getStringExtra("ad_name"));
        assertEquals(1, toInfo.getIntExtra("interstitial_trigger", 0));
        assertEquals(3, toInfo.getIntExtra("interstitial_interval", 0));
        assertTrue(toInfo.hasExtra("geo_info"));
    }
}
