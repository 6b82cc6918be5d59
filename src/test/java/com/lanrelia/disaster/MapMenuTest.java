/*
 * Walks the map screen's help menu items in a single test against the local server. Each item is
 * selected through onOptionsItemSelected with a RoboMenuItem. Its effect is then read as the next
 * started activity or as a dialog fragment found by tag. Text shown in the dialogs is collected
 * with DisableAdsActivityTest.texts. The privacy policy intent is fed to SimpleWebViewActivity so
 * the page its web view loads can be checked.
 */
package com.lanrelia.disaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.lanrelia.geoobjectmap.DisableAdsActivity;
import com.lanrelia.geoobjectmap.DisableAdsActivityTest;
import com.lanrelia.geoobjectmap.SimpleWebViewActivity;

import localserver.LocalServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The map menu's help items: disable ads, licences, privacy policy and what the marker pins mean. */
@RunWith(RobolectricTestRunner.class)
public class MapMenuTest {
    private DisasterMapActivity activity;

    @Before
    public void start() throws Exception {
        LocalServer.start();
        AndroidHost.startWorkManager();
        activity = Robolectric.buildActivity(DisasterMapActivity.class).setup().get();
    }

    @AfterClass
    public static void stopServer() {
        LocalServer.stop();
    }

    @Test
    public void menuOpensTheHelpScreens() {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_map_disable_ads));
        assertEquals(DisableAdsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_map_license));
        // The licence notice must include the named library among its texts.
        DialogFragment license = dialog("license");
        assertTrue(DisableAdsActivityTest.texts(license.getDialog().getWindow().getDecorView()).contains("ThreeTenABP"));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_map_privacy_policy));
        Intent toPage = shadowOf(activity).getNextStartedActivity();
        // Robolectric does not start activities, so the captured intent is built into the web view
        // screen by hand.
        SimpleWebViewActivity page = Robolectric.buildActivity(SimpleWebViewActivity.class, toPage).setup().get();
        // The page must be the privacy policy file on the local server.
        assertEquals("http://127.0.0.1:8765/privacy_policy.html", shadowOf(page.webView).getLastLoadedUrl());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_map_about_marker_pins));
        DialogFragment pins = dialog("about_marker_pins");
        ListView list = pins.getDialog().findViewById(com.lanrelia.geoobjectmap.R.id.AboutMarkerPinDialogFragment_ListView);
        String texts = DisableAdsActivityTest.texts(list);
        // texts is passed as the failure message so a miss shows what the list held.
        assertTrue(texts, texts.contains(activity.getString(R.string.marker_pin_description_dialog_top_text)));
        assertTrue(texts, texts.contains(activity.getString(R.string.marker_pin_description_of_spot)));
        assertTrue(texts, texts.contains(activity.getString(R.string.marker_pin_description_of_keyword_search_result)));
        // Showing the pin explanation records in the "map" preferences that it was shown.
        assertTrue(activity.getSharedPreferences("map", 0).getBoolean("is_marker_pins_description_dialog_shown_disaster", false));
    }

    private DialogFragment dialog(String tag) {
        // Showing a dialog fragment is committed later, so poll for the tag before reading it.
        DisasterMapActivityTest.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
