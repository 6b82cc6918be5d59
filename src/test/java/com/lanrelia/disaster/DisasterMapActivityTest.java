/*
 * Exercises the disaster map screen under Robolectric against the local server's seed spots. Each
 * test builds the activity, waits for the map from getMapAsync and for the first area download's
 * markers, then drives the UI and checks markers, toasts, the camera and started intents. The UI
 * parts it drives are the EULA dialog, the genre checklist, the search bar, the menu and the info
 * window. The sorted set of marker titles is the main thing checked. Because downloads finish on
 * their own threads, results are awaited with waitFor, which other test classes reuse.
 */
package com.lanrelia.disaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Address;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.lanrelia.geoobjectmap.AddressPickerDialogFragment;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import jp.co.evvetro.ppsdk.core.PPSDKManager;
import localserver.LocalServer;

import org.junit.Before;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The map screen's jobs, driven through DisasterMapActivity against the local server's seed spots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DisasterMapActivityTest {
    private DisasterMapActivity activity;
    /**
     * Set by the getMapAsync callback in start(); stays null until the fragment delivers the map,
     * which is why titles() checks for null.
     */
    private GoogleMap map;

    @AfterClass
    public static void stopServer() {
        // start() calls LocalServer.start before every test, so the server is stopped only here,
        // once the whole class has run.
        LocalServer.stop();
    }

    @Before
    public void start() throws Exception {
        // The server must be answering before the activity is built, because start() then waits
        // for the download that follows setup.
        LocalServer.start();
        AndroidHost.startWorkManager();
        activity = Robolectric.buildActivity(DisasterMapActivity.class).setup().get();
        SupportMapFragment fragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.activity_map_fragment_map);
        // The callback runs on the main looper, so map is only assigned once waitFor idles that
        // looper.
        fragment.getMapAsync(m -> map = m);
        // Waiting for markers as well as the map means every test begins with the first download
        // on screen instead of racing it.
        waitFor(() -> map != null && !titles().isEmpty());
    }

    @Test
    public void startShowsEulaAndTheSeedSpotsOfTheRegion() {
        // Robolectric gives each test fresh preferences, so the EULA is not yet agreed and its
        // dialog is the latest one shown.
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(eula.isShowing());
        eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Mode 0 is private mode; agreeing must persist the flag under this key in the "map"
        // preferences.
        assertTrue(activity.getSharedPreferences("map", 0).getBoolean("is_eula_2.0_agreed", false));
        // After agreement the explanation of personal pins is added as a fragment under this tag.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("about_personal_pins"));
        // agreeing starts the SDK that the application initialized: app auth on the local server
        waitFor(() -> PPSDKManager.sharedManager(activity).getServiceFlag());

        // genres 1..3 start unticked, Shinjuku and Osaka are outside the region
        assertEquals(Set.of("Marunouchi Elementary School", "Water station at Yaesu exit", "Collapsed wall on Eitai-dori"), titles());

        // marker() throws if no marker has the title, so a missing seed spot fails here.
        Marker marker = marker("Marunouchi Elementary School");
        marker.showInfoWindow();
        View window = infoWindow();
        // The average is written with two decimals, spaces, then the number of ratings: 4.50 from
        // 4 ratings.
        assertEquals("4.50   / 4 ratings", text(window, R.id.view_infoWindow_text_reputationAvg));
        assertEquals("Evacuation shelter", text(window, R.id.view_infoWindow_text_genre));
        // This shelter spot hides the person row; the genre filter test shows the same row filled
        // for a person search spot.
        assertEquals(View.GONE, window.findViewById(R.id.view_infoWindow_tableRow_personName).getVisibility());
    }

    @Test
    public void genreFilterChangesTheDownload() {
        // The genre checklist of the filter fragment.
        ListView genres = (ListView) activity.findViewById(R.id.fragment_2stateORSearch_listView);
        for (int i = 0; i < genres.getCount(); i++) {
            // Rows are inflated afresh with no recycled view; the box's click listener is what
            // must reach the filter behind the adapter.
            View row = genres.getAdapter().getView(i, null, genres);
            CheckBox box = (CheckBox) row.findViewById(R.id.view_listItem2state_chbox);
            // Matching by label keeps the test independent of the order of genres.
            if (box.getText().toString().equals("Looking for a person")) {
                box.performClick();
            }
        }
        // Re-applying the current position makes the map report a camera stop, which starts a new
        // download with the changed genres.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(map.getCameraPosition()));
        waitFor(() -> titles().contains("Looking for my father"));
        // 4 = the three default spots plus the newly shown person search spot.
        assertEquals(4, titles().size());
        marker("Looking for my father").showInfoWindow();
        assertEquals("Taro Yamada", text(infoWindow(), R.id.view_infoWindow_text_personName));

        // with no genre ticked the download asks for genre -1, which no spot has
        for (int i = 0; i < genres.getCount(); i++) {
            // Second pass: untick every ticked box so no genre is left.
            CheckBox box = (CheckBox) genres.getAdapter().getView(i, null, genres).findViewById(R.id.view_listItem2state_chbox);
            if (box.isChecked()) {
                box.performClick();
            }
        }
        map.moveCamera(CameraUpdateFactory.newCameraPosition(map.getCameraPosition()));
        waitFor(() -> titles().isEmpty());
    }

    @Test
    public void failedDownloadIsTriedAgainAtTheNextCameraStop() throws Exception {
        // With the server down the Osaka download fails and reports the communication_error toast.
        LocalServer.stop();
        LatLng osaka = new LatLng(34.6873, 135.5262);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(osaka, 13));
        waitFor(() -> activity.getString(R.string.communication_error).equals(ShadowToast.getTextOfLatestToast()));
        // The server is back before the zoom, so the retry at the next camera stop can succeed.
        LocalServer.start();
        // zooming in stays inside the area whose download failed
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(osaka, 15));
        // equals rather than contains: the Tokyo markers must be gone once only Osaka is in view.
        waitFor(() -> titles().equals(Set.of("Osaka Castle Park shelter")));
    }

    @Test
    public void keywordSearchPinsResultsAndReloadDropsThem() {
        // Spinner position 2 selects a keyword search.
        search(2, "shelter");
        // pins for the three shelters, the camera fits them, and the area download leaves out their twins
        waitFor(() -> map.getMarkers().size() == 5 && titles().size() == 5);
        assertTrue(titles().containsAll(Set.of("Marunouchi Elementary School", "Shinjuku Chuo Park shelter", "Osaka Castle Park shelter")));
        // Fitting pins in both Tokyo and Osaka needs a wide view, hence a zoom below 10.
        assertTrue(map.getCameraPosition().zoom < 10);

        // Back over the Tokyo station area before reloading, so the area download returns the
        // three seed spots.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(35.681236, 139.767125), 13, 0, 0)));
        // Reload drops the search pins; only the area's three markers may remain.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_map_reload));
        waitFor(() -> map.getMarkers().size() == 3
                && titles().equals(Set.of("Marunouchi Elementary School", "Water station at Yaesu exit", "Collapsed wall on Eitai-dori")));

        search(1, "no such spot");
        waitFor(() -> "No spot matches the keyword.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void idSearchMovesToTheSpotAndTellsWhenThereIsNone() {
        // Position 0 with the id: prefix jumps to spot 1006 and zooms to 19.
        search(0, "id:1006");
        waitFor(() -> map.getCameraPosition().zoom == 19f);
        // The same Osaka latitude used by the failed-download test.
        assertEquals(34.6873, map.getCameraPosition().target.latitude, 1e-9);
        waitFor(() -> titles().contains("Osaka Castle Park shelter"));

        search(0, "id:9999");
        waitFor(() -> "That spot was not found.".equals(ShadowToast.getTextOfLatestToast()));
        // A malformed id is refused without a server call, so the toast is read straight after
        // search() with no waitFor.
        search(0, "id:x");
        assertEquals("Invalid spot ID. Write it as id:123.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void placeNameJumpOffersTheAddressesAndMovesToThePickedOne() {
        // Robolectric's geocoder knows no place: the picker says so
        search(0, "Sapporo");
        // The message is read through the shadow because the picker is an AlertDialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("No place with that name was found."));

        // Since the geocoder returns nothing, the test supplies its own Address and shows the
        // picker with it.
        Address address = new Address(Locale.JAPAN);
        address.setAddressLine(0, "Sapporo");
        address.setLatitude(43.0621);
        address.setLongitude(141.3544);
        ArrayList<Address> list = new ArrayList<Address>();
        list.add(address);
        AddressPickerDialogFragment.newInstance(list).show(activity.getSupportFragmentManager(), "address_picker");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Choosing item 0 should move the camera to that address's latitude.
        shadowOf(picker).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(43.0621, map.getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void infoWindowTapOpensTheSpotInfoScreen() {
        marker("Water station at Yaesu exit").showInfoWindow();
        // Clicking the window view must start the spot info screen for the marker's spot.
        infoWindow().performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.lanrelia.disaster.DisasterSpotInfoActivity", started.getComponent().getClassName());
        DisasterGeoObject.DisasterGeoInfo info = (DisasterGeoObject.DisasterGeoInfo) started.getSerializableExtra("geo_info");
        // name carries the spot id as text and title the shown name, as in the parser test.
        assertEquals("1002", info.name);
        assertEquals("Water station at Yaesu exit", info.title);
        assertEquals(4, info.genre);
    }

    /**
     * target is the search spinner position, text goes in the jump box; idling runs what the click
     * posted, but server replies still need waitFor.
     */
    private void search(int target, String text) {
        ((Spinner) activity.findViewById(R.id.view_disasterKeywordSearch_spinner)).setSelection(target);
        ((EditText) activity.findViewById(R.id.view_mapSubMenu_edit_jump)).setText(text);
        activity.findViewById(R.id.view_mapSubMenu_btn_jump).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Set<String> titles() {
        // A TreeSet sorts the titles and merges duplicates; it stays empty while the map is not
        // ready.
        Set<String> titles = new TreeSet<String>();
        if (map != null) {
            for (Marker marker : map.getMarkers()) {
                titles.add(marker.getTitle());
            }
        }
        return titles;
    }

    private Marker marker(String title) {
        // get() throws NoSuchElementException when no marker has the title.
        return map.getMarkers().stream().filter(m -> m.getTitle().equals(title)).findFirst().get();
    }

    /** The open info window: the map's view shows it. */
    private View infoWindow() {
        ViewGroup mapView = (ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.activity_map_fragment_map).getView();
        // An empty map view means no window was drawn; fail here rather than with an index error.
        assertFalse(mapView.getChildCount() == 0);
        // The newest child of the map fragment's view is taken as the open window.
        return mapView.getChildAt(mapView.getChildCount() - 1);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Lets the UI thread run until the condition holds; the downloads run on their own threads. */
    static void waitFor(BooleanSupplier condition) {
        // Ten-second deadline; a condition that turns true after 300 ms is seen after about 15
        // passes of 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first lets callbacks that download threads posted to the main looper run
            // before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
