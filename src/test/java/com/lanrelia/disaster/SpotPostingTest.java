/*
 * Drives posting, editing and moving spots through the real screens against the local server. Each
 * test builds the map screen and waits for its markers. It then builds the edit or move screen
 * from the intent that the map or the spot screen fired, since Robolectric does not start
 * activities itself. Results are handed back with receiveResult, or the map is reloaded, to read
 * the server's new state. Form fields are set by view id; text fields sit inside fragments and are
 * reached through input().
 */
package com.lanrelia.disaster;

import static com.lanrelia.disaster.DisasterMapActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.lanrelia.geoobjectmap.EditLatLngActivity;
import com.lanrelia.geoobjectmap.GeoObject;
import com.lanrelia.geoobjectmap.MultipartPoster;
import com.lanrelia.geoobjectmap.ServerUrls;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import localserver.LocalServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Posting, editing and moving spots, started as the map and the spot screen start them, against the local server. */
@RunWith(RobolectricTestRunner.class)
public class SpotPostingTest {
    private DisasterMapActivity mapActivity;
    /**
     * Set by the main map's getMapAsync callback in start().
     */
    private GoogleMap map;
    /**
     * Set by the move screen's own map callback in openMoveScreen().
     */
    private GoogleMap moveMap;

    @AfterClass
    public static void stopServer() {
        LocalServer.stop();
    }

    @Before
    public void start() throws Exception {
        LocalServer.start();
        // Storage permissions are granted before the screens start, so picking a picture file is
        // not refused.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mapActivity = Robolectric.buildActivity(DisasterMapActivity.class).setup().get();
        ((SupportMapFragment) mapActivity.getSupportFragmentManager().findFragmentById(R.id.activity_map_fragment_map)).getMapAsync(m -> map = m);
        waitFor(() -> map != null && !map.getMarkers().isEmpty());
    }

    @Test
    public void postNewSpotWithDisasterFieldsAndPictureShowsOnTheMap() throws Exception {
        // The camera centre becomes the new spot's position, checked below as latitude 35.683.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(35.683, 139.766), 15, 0, 0)));
        mapActivity.findViewById(R.id.activity_map_imageButton_postNewGeoObjectAsFloatingActionButton).performClick();
        EditDisasterSpotActivity edit = postScreen();
        setText(edit, R.id.activity_editGeoObject_edit_name, "Kanda water point");
        setText(edit, R.id.activity_editGeoObject_edit_memo, "Second floor");
        ((Spinner) edit.findViewById(R.id.fragment_spinnerPost_spinner)).setSelection(4);
        field(edit, R.id.activity_editGeoObject_fragment_personName, "Jiro Sato");
        field(edit, R.id.activity_editGeoObject_fragment_address, "Kanda 2-1");
        field(edit, R.id.activity_editGeoObject_fragment_phoneNumber1, "03-1111-2222");
        field(edit, R.id.activity_editGeoObject_fragment_phoneNumber2, "090-3333-4444");
        field(edit, R.id.activity_editGeoObject_fragment_mailAddress, "jiro@example.com");
        // Service position 1 needs the other-name field, as the field checks test shows.
        sns(edit, 1, "Town board", "jiro_s");
        field(edit, R.id.activity_editGeoObject_fragment_lookingFor, "My brother");
        field(edit, R.id.activity_editGeoObject_fragment_remarks, "Wheelchair");
        addPicture(edit);

        Intent result = submit(edit, "The spot was posted.");
        assertTrue(result.getBooleanExtra("is_geo_edited", false));
        // Hands the post screen's result to the map as if it had returned; the map then shows the
        // new spot.
        shadowOf(mapActivity).receiveResult(new Intent(mapActivity, EditDisasterSpotActivity.class), Activity.RESULT_OK, result);
        waitFor(() -> marker("Kanda water point") != null);
        DisasterGeoObject posted = (DisasterGeoObject) mapActivity.findGeoObject(marker("Kanda water point"));
        assertEquals(35.683, posted.position.latitude, 1e-9);
        assertEquals(4, posted.genre);
        // Joining with | compares all eleven text fields in order in one assertion; the service 1
        // is turned to text.
        assertEquals("Jiro Sato|Kanda 2-1|03-1111-2222|090-3333-4444|jiro@example.com|1|Town board|jiro_s|My brother|Wheelchair|Second floor",
                String.join("|", posted.personName, posted.address, posted.phoneNumber, posted.phoneNumber2, posted.mailAddress,
                        String.valueOf(posted.snsService), posted.snsServiceNameForOther, posted.snsId, posted.lookingFor, posted.remarks, posted.memo));
        assertEquals(1, posted.pictures.size());
        // A 200 reply proves the server kept a thumbnail for the uploaded picture.
        assertEquals(200, status(ServerUrls.getThumbnailBaseUrl(mapActivity) + "/" + posted.pictures.get(0).imageName));
    }

    @Test
    public void fieldChecksRefuseBadInput() {
        // The menu item is the second way to open the post screen; postScreen() checks it the same
        // way.
        mapActivity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_map_post_new_geo_object));
        EditDisasterSpotActivity edit = postScreen();
        // Service position 0 with an id gives the select-SNS error.
        sns(edit, 0, "", "someone");
        edit.findViewById(R.id.activity_btn_submit).performClick();
        waitFor(() -> "Select the SNS.".equals(ShadowToast.getTextOfLatestToast()));
        // Position 3 with no id asks for the id.
        sns(edit, 3, "", "");
        edit.findViewById(R.id.activity_btn_submit).performClick();
        waitFor(() -> "Enter the SNS ID".equals(ShadowToast.getTextOfLatestToast()));
        // Position 1 with an empty other name asks for the SNS name.
        sns(edit, 1, "", "someone");
        edit.findViewById(R.id.activity_btn_submit).performClick();
        waitFor(() -> "Enter the name of the SNS.".equals(ShadowToast.getTextOfLatestToast()));

        // the SNS fields pass, the server refuses the empty name
        sns(edit, 2, "", "someone");
        edit.findViewById(R.id.activity_btn_submit).performClick();
        waitFor(() -> "Please enter a name for the spot.".equals(ShadowToast.getTextOfLatestToast()));
        // A refused form stays open.
        assertFalse(edit.isFinishing());
    }

    @Test
    public void editSpotRemovesPictureAndClearsField() throws Exception {
        // a spot with a picture, posted beforehand
        File picture = picture(RuntimeEnvironment.getApplication().getCacheDir());
        // The spot is posted straight to the server with one picture, so the edit screen shows a
        // server picture.
        Map<String, String> fields = Map.of("cmd", "post_object", "geo_object_name", "Ochanomizu water tank", "lat", "35.6845", "lng", "139.7655",
                "genre", "4", "sns_service", "0", "memo", "Bring bottles", "remarks", "Until noon");
        // The reply is closed without being read.
        new MultipartPoster().postMultipart(ServerUrls.getPhpBaseUrl(mapActivity), fields, Map.of("picture_0", picture)).getInputStream().close();
        mapActivity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_map_reload));
        waitFor(() -> marker("Ochanomizu water tank") != null);
        GeoObject spot = mapActivity.findGeoObject(marker("Ochanomizu water tank"));

        // the spot screen's edit menu opens the form with the spot
        Intent intent = fromSpotScreen(spot.toSnapshot(), R.id.menu_info_edit_info);
        EditDisasterSpotActivity edit = Robolectric.buildActivity(EditDisasterSpotActivity.class, intent).setup().get();
        assertEquals("Bring bottles", text(edit, R.id.activity_editGeoObject_edit_memo));
        // The genre field is hidden when editing, and the genre stays 4 after saving.
        assertEquals(View.GONE, edit.findViewById(R.id.activity_editGeoObject_fragment_genre).getVisibility());
        EditText remarks = input(edit, R.id.activity_editGeoObject_fragment_remarks);
        assertEquals("Until noon", remarks.getText().toString());
        remarks.setText("");
        setText(edit, R.id.activity_editGeoObject_edit_name, "Ochanomizu water tank (empty)");

        LinearLayout pictures = (LinearLayout) edit.findViewById(R.id.fragment_picturePost_llayout_pictures);
        assertEquals(2, pictures.getChildCount()); // the server picture and the add button
        // Tapping the picture opens a dialog whose image button removes it.
        pictures.getChildAt(0).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        find((ViewGroup) ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), ImageButton.class).performClick();
        // One child left: the add button.
        waitFor(() -> pictures.getChildCount() == 1);

        submit(edit, "The spot was updated.");
        mapActivity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_map_reload));
        waitFor(() -> marker("Ochanomizu water tank (empty)") != null);
        DisasterGeoObject edited = (DisasterGeoObject) mapActivity.findGeoObject(marker("Ochanomizu water tank (empty)"));
        // name, the spot id, stays the same although the title changed; the cleared remarks come
        // back empty and the untouched memo is kept.
        assertEquals(spot.name, edited.name);
        assertEquals("", edited.remarks);
        assertEquals("Bring bottles", edited.memo);
        assertEquals(4, edited.genre);
        assertNull(edited.pictures);
    }

    @Test
    public void moveSpotPutsItAtTheMapCentre() {
        GeoObject spot = mapActivity.findGeoObject(marker("Collapsed wall on Eitai-dori"));
        EditLatLngActivity move = openMoveScreen(spot.toSnapshot());
        // The move screen opens at zoom 17 on the spot's old position.
        assertEquals(17f, moveMap.getCameraPosition().zoom, 0);
        assertEquals(spot.position.latitude, moveMap.getCameraPosition().target.latitude, 1e-9);

        // The map centre becomes the spot's new position.
        moveMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(35.6861, 139.7701), 17, 0, 0)));
        move.findViewById(R.id.activity_editLatLng_btn_decideTarget).performClick();
        waitFor(() -> move.isFinishing() && "The spot was updated.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shadowOf(move).getResultIntent().getBooleanExtra("is_geo_edited", false));

        mapActivity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_map_reload));
        // The snippet shows the position as "lat, lng", so it proves the server saved the move.
        waitFor(() -> marker("Collapsed wall on Eitai-dori").getSnippet().equals("35.6861, 139.7701"));
    }

    @Test
    public void moveOfSpotTheServerDoesNotHaveIsRefused() {
        GeoObject.GeoObjectSnapshot gone = mapActivity.findGeoObject(marker("Water station at Yaesu exit")).toSnapshot();
        // An id the server has no spot for.
        gone.name = "9999";
        EditLatLngActivity move = openMoveScreen(gone);
        move.findViewById(R.id.activity_editLatLng_btn_decideTarget).performClick();
        waitFor(() -> "This spot cannot be edited.".equals(ShadowToast.getTextOfLatestToast()));
        // The refused move keeps the screen open.
        assertFalse(move.isFinishing());
    }

    /** What the spot screen, opened on the spot, starts from its menu item. */
    private Intent fromSpotScreen(GeoObject.GeoObjectSnapshot spot, int menuItem) {
        // The spot screen is built with the snapshot under geo_info, as the map would pass it.
        DisasterSpotInfoActivity info = Robolectric.buildActivity(DisasterSpotInfoActivity.class,
                new Intent(mapActivity, DisasterSpotInfoActivity.class).putExtra("geo_info", spot)).setup().get();
        shadowOf(info).clickMenuItem(menuItem);
        // Returns the intent the menu fired; Robolectric does not start it.
        return shadowOf(info).getNextStartedActivity();
    }

    /** The move screen as the spot screen's menu opens it, once its map shows the old place. */
    private EditLatLngActivity openMoveScreen(GeoObject.GeoObjectSnapshot spot) {
        EditLatLngActivity move = Robolectric.buildActivity(EditLatLngActivity.class,
                fromSpotScreen(spot, R.id.menu_info_edit_lat_lng)).setup().get();
        ((SupportMapFragment) move.getSupportFragmentManager().findFragmentById(R.id.activity_editLatLng_fragment_map)).getMapAsync(m -> moveMap = m);
        // Waits for the single marker of the spot being moved.
        waitFor(() -> moveMap != null && moveMap.getMarkers().size() == 1);
        return move;
    }

    /** The post screen that the map has just started. */
    private EditDisasterSpotActivity postScreen() {
        // The map must have started the post screen for a result, passing a disaster spot under
        // geo_info.
        ShadowActivity.IntentForResult started = shadowOf(mapActivity).getNextStartedActivityForResult();
        assertEquals(EditDisasterSpotActivity.class.getName(), started.intent.getComponent().getClassName());
        assertTrue(started.intent.getSerializableExtra("geo_info") instanceof DisasterGeoObject.DisasterGeoInfo);
        return Robolectric.buildActivity(EditDisasterSpotActivity.class, started.intent).setup().get();
    }

    /** Sends the form; returns the screen's result once it has finished with the given message. */
    private static Intent submit(Activity edit, String message) {
        edit.findViewById(R.id.activity_btn_submit).performClick();
        // Waits until the screen finishes and the expected toast is the latest one.
        waitFor(() -> edit.isFinishing() && message.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        return shadowOf(edit).getResultIntent();
    }

    /** A picture from the device: the picker starts the gallery, its result comes back to the form. */
    private static void addPicture(EditDisasterSpotActivity edit) throws Exception {
        edit.findViewById(R.id.fragment_picturePost_imgBtn_addPicture).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Item 1 of the picker dialog starts the gallery for a result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent gallery = shadowOf(edit).getNextStartedActivityForResult().intent;
        // The gallery result carries a file Uri to a freshly written PNG.
        shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(edit.getCacheDir()))));
        // 2 = the new picture plus the add button.
        assertEquals(2, ((LinearLayout) edit.findViewById(R.id.fragment_picturePost_llayout_pictures)).getChildCount());
    }

    private static File picture(File dir) throws Exception {
        // A fixed name, so each call overwrites the same file in the given folder.
        File png = new File(dir, "picked.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A blank 64 by 48 PNG; the quality argument has no effect on lossless PNG.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    private static void sns(EditDisasterSpotActivity edit, int service, String otherName, String id) {
        ((Spinner) edit.findViewById(R.id.fragment_snsIdPost_spinner_snsNames)).setSelection(service);
        setText(edit, R.id.fragment_snsIdPost_editText_snsNameForOther, otherName);
        setText(edit, R.id.fragment_snsIdPost_editText_snsId, id);
    }

    private static void field(Activity edit, int fragmentId, String value) {
        input(edit, fragmentId).setText(value);
    }

    private static EditText input(Activity edit, int fragmentId) {
        // Each text fragment holds its own EditText under the same inner id, so the fragment's
        // view is searched first.
        return (EditText) edit.findViewById(fragmentId).findViewById(R.id.fragment_textPost_edit);
    }

    private static void setText(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private Marker marker(String title) {
        // orElse(null) lets waits poll until a marker appears; title.equals tolerates markers
        // without a title.
        return map.getMarkers().stream().filter(m -> title.equals(m.getTitle())).findFirst().orElse(null);
    }

    private static <T extends View> T find(ViewGroup group, Class<T> type) {
        // Depth-first in child order; returns the first match, or null when no view of that type
        // exists.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof ViewGroup && find((ViewGroup) child, type) != null) {
                return find((ViewGroup) child, type);
            }
        }
        return null;
    }

    private static int status(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            return connection.getResponseCode();
        } finally {
            // Disconnects even when reading the status code throws.
            connection.disconnect();
        }
    }
}
