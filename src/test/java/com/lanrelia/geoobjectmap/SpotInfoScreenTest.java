/*
 * Opens DisasterSpotInfoActivity the way the app's map does and drives it against the local
 * server, which is started once for the whole class. The open helper builds DisasterMapActivity,
 * waits for the marker with the given title, clicks its info window, and builds the spot screen
 * from the intent the map started. The activity field holds that screen for the other helpers. The
 * screen's requests finish on other threads, so waitFor idles the main looper and sleeps by turns
 * until a condition holds or ten seconds pass. postComment, countComments and request talk to the
 * server directly through MultipartPoster to prepare or count data.
 */
package com.lanrelia.geoobjectmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.lanrelia.disaster.DisasterMapActivity;
import com.lanrelia.disaster.DisasterSpotInfoActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The spot screen, opened from the map as the app does, against the local server. */
@RunWith(RobolectricTestRunner.class)
public class SpotInfoScreenTest {
    /**
     * The spot screen built by the latest call to open; text() and the assertions read from it.
     */
    private DisasterSpotInfoActivity activity;

    /**
     * One server serves every test, so data posted by one test, such as comments and likes, is
     * still there in later ones.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start();
    }

    @AfterClass
    public static void stopServer() {
        LocalServer.stop();
    }

    @Test
    public void headerCommentsLoadMoreAndReload() throws Exception {
        // Comments left on this spot by other tests are counted first, so the totals below hold in
        // any test order.
        int before = countComments("1001");
        for (int i = 0; i < 21; i++) {
            // Posting 21 new comments, all with reputation "4", fills more than one page of 20, so
            // the continue button must appear.
            postComment("1001", "comment " + i, "4");
        }
        open("Marunouchi Elementary School");
        assertEquals("Marunouchi Elementary School", text(R.id.view_listHeader_comment_text_name));
        assertEquals("1-1 Marunouchi, Chiyoda", text(R.id.view_list_header_comment_textAddress));
        activity.findViewById(R.id.view_list_header_comment_textPhoneNumber1).performClick();
        // Clicking the first phone number starts an intent whose data is a tel: URI for that
        // number.
        assertEquals(Uri.parse("tel:03-0000-0001"), shadowOf(activity).getNextStartedActivity().getData());
        assertEquals("---", text(R.id.view_list_header_comment_textMailAddress));

        // newest first, one page of 20, then the continue button
        assertEquals(20, activity.getCurNumOfComments());
        assertEquals("comment 20", activity.getCurAdapter().getItem(0).text);
        // The continue button is found once and kept, so the waits below see the same view hide.
        Button more = (Button) activity.findViewById(R.id.view_listFooter_comment_btn_continue);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        // The second page brings the list to the full total. With no earlier comments, that is 20
        // then 21. After that the button is gone, because the first comment has been reached.
        waitFor(() -> activity.getCurNumOfComments() == 21 + before);
        waitFor(() -> more.getVisibility() == View.GONE);

        // reload: comments again from the start, the spot with the new reputations
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_info_reload));
        // The reload is finished when the list is back to one page of 20 and the header's
        // view_listHeader_comment_text_start4 text equals the same total, 21 plus the comments
        // counted before.
        waitFor(() -> activity.getCurNumOfComments() == 20 && text(R.id.view_listHeader_comment_text_start4).equals(String.valueOf(21 + before)));
        waitFor(() -> shadowOf(activity).getResultIntent() != null);
        // The reload sets a result intent with is_geo_edited true for the screen that started this
        // one.
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("is_geo_edited", false));
    }

    @Test
    public void likeAndUnlikeSpotAndComment() throws Exception {
        // A comment is posted first, so the list has a row to like.
        postComment("1003", "still blocked", "2");
        open("Collapsed wall on Eitai-dori");
        TextView likes = (TextView) activity.findViewById(R.id.view_listHeader_comment_text_likeGeoObjectNumberOfLikes);
        activity.findViewById(R.id.view_listHeader_comment_RelativeLayout_likeGeoObject).performClick();
        // The count reads "1" once the like has gone through, and the local database then records
        // it.
        waitFor(() -> "1".equals(likes.getText().toString()));
        assertTrue(GeoDatabase.getInstance(activity).hasGeoObjectLike("1003"));
        activity.findViewById(R.id.view_listHeader_comment_RelativeLayout_likeGeoObject).performClick();
        // Unliking hides the count view.
        waitFor(() -> likes.getVisibility() == View.GONE);
        assertFalse(GeoDatabase.getInstance(activity).hasGeoObjectLike("1003"));

        Comment comment = activity.getCurAdapter().getItem(0);
        ListView list = (ListView) activity.findViewById(R.id.activity_info_listView_comments);
        // The row view is built fresh from the list's adapter, so its click handler is bound to
        // the comment at position 1.
        View row = list.getAdapter().getView(1, null, list); // position 0 is the header
        row.findViewById(IdResources.view_listItem_comment_RelativeLayout_likeButtonParent).performClick();
        // The like changes the Comment object itself, so the item taken before the click can be
        // polled.
        waitFor(() -> comment.likesCount == 1);
        assertTrue(GeoDatabase.getInstance(activity).hasCommentLike(comment.id));
        // A row built again from the adapter shows the updated count.
        row = list.getAdapter().getView(1, null, list);
        assertEquals("1", ((TextView) row.findViewById(IdResources.view_listItem_comment_text_numOfLikes)).getText().toString());
    }

    @Test
    public void postCommentWithPictureAndUserIcon() throws Exception {
        // Storage permissions are granted before the screen opens, so the picture and icon steps
        // are not stopped by a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open("Water station at Yaesu exit");
        WriteCommentFragment form = (WriteCommentFragment) activity.getSupportFragmentManager().findFragmentById(R.id.activity_info_fragment_writeComment);
        // The write form starts hidden, and the switcher button shows it.
        assertTrue(form.isHidden());
        activity.findViewById(R.id.activity_info_imgBtn_writeCommentSwitcher).performClick();
        idle();
        assertFalse(form.isHidden());

        // user icon from the icon dialog
        activity.findViewById(ResourceIds.fragment_writeComment_imgView_userIcon).performClick();
        idle();
        GridView icons = findGrid((ViewGroup) ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        // Position 3 picks the fourth icon in the grid. The posted comment and the saved
        // preference are later checked for that icon's name.
        icons.performItemClick(null, 3, 3); // user_icon_old_woman_01
        idle();

        // a picture from the device: the picker starts the gallery, its result comes back
        activity.findViewById(ResourceIds.fragment_writeComment_imgBtn_addPicture).performClick();
        idle();
        // The picker dialog's second item starts the gallery for a result; the test checks that
        // its action is ACTION_GET_CONTENT.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File png = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A real 64 by 48 PNG is written to the cache, so the URI returned below points to a
            // file that can be read.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers the picked file as the result of the pending gallery request.
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        LinearLayout pictures = (LinearLayout) activity.findViewById(ResourceIds.fragment_writeComment_llayout_pictures);
        assertEquals(2, pictures.getChildCount()); // the thumbnail and the add button

        ((EditText) activity.findViewById(ResourceIds.fragment_writeComment_edit_userName)).setText("Hanako");
        ((EditText) activity.findViewById(ResourceIds.fragment_writeComment_edit_comment)).setText("Water is here until 18:00");
        activity.findViewById(ResourceIds.fragment_writeComment_btn_commentSubmit).performClick();
        // Submitting posts to the server, and the new comment becomes item 0 once the list is
        // loaded again.
        waitFor(() -> activity.getCurNumOfComments() > 0 && "Water is here until 18:00".equals(activity.getCurAdapter().getItem(0).text));
        Comment posted = activity.getCurAdapter().getItem(0);
        assertEquals("Hanako", posted.userName);
        assertEquals("user_icon_old_woman_01", posted.userIconName);
        // The reputation reads "3" even though the test never sets one on the form.
        assertEquals("3", posted.reputation);
        assertEquals(1, posted.pictures.size());
        // The form hides itself after a successful post.
        waitFor(() -> form.isHidden());
        // The chosen icon name is kept in the "map" preferences under user_icon_name.
        assertEquals("user_icon_old_woman_01", activity.getSharedPreferences("map", Context.MODE_PRIVATE).getString("user_icon_name", null));

        // the picture is served as picture and thumbnail, and the header shows it after the reload
        assertEquals(200, status(ServerUrls.getPictureBaseUrl(activity) + "/" + posted.pictures.get(0).imageName));
        assertEquals(200, status(ServerUrls.getThumbnailBaseUrl(activity) + "/" + posted.pictures.get(0).imageName));
        LinearLayout headerPictures = (LinearLayout) activity.findViewById(R.id.view_listHeader_comment_llayout_pictures);
        // The header lists the spot's pictures only after the reload that follows the post.
        waitFor(() -> headerPictures.getChildCount() == 1);
        headerPictures.getChildAt(0).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        // The picture screen is built from the intent the header started, and its pager has one
        // page for the one picture.
        NetworkPictureViewActivity pictureView = Robolectric.buildActivity(NetworkPictureViewActivity.class, viewer).setup().get();
        assertEquals(1, ((ViewPager) pictureView.findViewById(ResourceIds.activity_pictureView_viewPager)).getAdapter().getCount());
    }

    @Test
    public void requestRemovalOnlyOnceShareNavigateCopyAndViewOnMap() throws Exception {
        open("Marunouchi Elementary School");
        // Two rounds: the first confirmation shows the success toast, and the second shows the
        // already-requested toast, because the server remembers the first request.
        for (int i = 0; i < 2; i++) {
            activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_info_request_remove));
            idle();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            String expected = activity.getString(i == 0 ? R.string.success_request_remove : R.string.has_already_requested_removing);
            waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        }

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_info_share));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share action starts a chooser that wraps the share intent in EXTRA_INTENT. Its text
        // starts with the title in brackets and holds a map link to the spot's coordinates.
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.startsWith("[Marunouchi Elementary School]\n\n"));
        assertTrue(shared, shared.contains("https://maps.google.co.jp/maps?q=35.6842,139.7635"));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_info_start_navigation));
        Intent navigation = shadowOf(activity).getNextStartedActivity();
        // Navigation is sent to the Maps app package with a directions URL whose dirflg=d asks for
        // driving.
        assertEquals("com.google.android.apps.maps", navigation.getComponent().getPackageName());
        assertEquals("http://maps.google.com/maps?myl=saddr&daddr=35.6842,139.7635&dirflg=d", navigation.getDataString());

        ListView list = (ListView) activity.findViewById(R.id.activity_info_listView_comments);
        View header = list.getAdapter().getView(0, null, list);
        // A long click on the header asks to copy; confirming puts the spot's coordinate id,
        // "1001", on the clipboard.
        header.performLongClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("1001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        activity.findViewById(R.id.view_listHeader_comment_frameLayout_viewOnMapButton).performClick();
        Intent toMap = shadowOf(activity).getNextStartedActivity();
        // View on map starts DisasterMapActivity with the coordinate id in the data URI and
        // FLAG_ACTIVITY_CLEAR_TOP, so activities above an existing map are removed.
        assertEquals(DisasterMapActivity.class.getName(), toMap.getComponent().getClassName());
        assertEquals("dummy-scheme://open?coordinateid=1001", toMap.getDataString());
        assertTrue((toMap.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void stampOnlyNearTheSpot() throws Exception {
        // Location permissions and an enabled GPS provider let the stamp button ask for a fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        open("Water station at Yaesu exit");
        Button stamp = (Button) activity.findViewById(R.id.view_listHeader_comment_Button_stamp);
        assertEquals(activity.getString(R.string.get_stamp), stamp.getText().toString());

        // Each stamp click waits for a location fix, which the next simulateLocation supplies.
        stamp.performClick();
        idle();
        shadowOf(locations).simulateLocation(fix(35.6900, 139.7702)); // about 1 km north
        idle();
        // The refusal names the allowed distance, 200 meters.
        assertEquals(activity.getString(R.string.cannot_get_stamp_please_approach_within_x_meters, 200), dialogMessage());
        assertFalse(GeoDatabase.getInstance(activity).hasStamp("1002"));

        stamp.performClick();
        idle();
        // This fix lies within the allowed distance, so the stamp is stored and the button
        // switches to the remove wording.
        shadowOf(locations).simulateLocation(fix(35.6803, 139.7703));
        idle();
        assertTrue(GeoDatabase.getInstance(activity).hasStamp("1002"));
        assertEquals(activity.getString(R.string.remove_stamp), stamp.getText().toString());

        stamp.performClick(); // un-stamp after a confirmation
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(GeoDatabase.getInstance(activity).hasStamp("1002"));
        assertEquals(activity.getString(R.string.get_stamp), stamp.getText().toString());
    }

    /** Starts the app's map, taps the spot's info window and opens the screen the map asks for. */
    private void open(String title) throws Exception {
        // The map loads its markers from the server, so a marker can be clicked only after the
        // wait below.
        DisasterMapActivity map = Robolectric.buildActivity(DisasterMapActivity.class).setup().get();
        // A one-element array lets the callback lambda hand the map out.
        GoogleMap[] google = new GoogleMap[1];
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.activity_map_fragment_map)).getMapAsync(m -> google[0] = m);
        // Markers arrive asynchronously, so the wait goes on until one carries the title.
        waitFor(() -> google[0] != null && google[0].getMarkers().stream().anyMatch(m -> title.equals(m.getTitle())));
        Marker marker = google[0].getMarkers().stream().filter(m -> title.equals(m.getTitle())).findFirst().get();
        marker.showInfoWindow();
        ViewGroup mapView = (ViewGroup) map.getSupportFragmentManager().findFragmentById(R.id.activity_map_fragment_map).getView();
        // The shown info window is taken as the last child of the map fragment's view, and
        // clicking it makes the map start the spot screen for a result.
        mapView.getChildAt(mapView.getChildCount() - 1).performClick();
        Intent intent = shadowOf(map).getNextStartedActivityForResult().intent;
        // The spot screen is built from that same intent, so it receives exactly what the map
        // sent.
        activity = Robolectric.buildActivity(DisasterSpotInfoActivity.class, intent).setup().get();
        View footerText = activity.findViewById(R.id.view_listFooter_text_noCommentPosted);
        View footerButton = activity.findViewById(R.id.view_listFooter_comment_btn_continue);
        View footerProgress = activity.findViewById(R.id.view_listFooter_comment_progress);
        // Loading has ended when the progress view is not visible and there are comments, the
        // no-comment text, or the continue button to show.
        waitFor(() -> footerProgress.getVisibility() != View.VISIBLE
                && (activity.getCurNumOfComments() > 0 || footerText.getVisibility() == View.VISIBLE || footerButton.getVisibility() == View.VISIBLE));
    }

    /**
     * Searches the tree depth first and returns the first GridView it finds, or null if there is
     * none.
     */
    private static GridView findGrid(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof GridView) {
                return (GridView) child;
            }
            if (child instanceof ViewGroup) {
                GridView found = findGrid((ViewGroup) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Location fix(double lat, double lng) {
        // A GPS fix at the given point with 10 m accuracy and the current time.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Reads the text of the standard message view in the latest alert dialog.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Adds a comment through the server's form API without the UI, as setup data; the reply must
     * contain a success element.
     */
    private static void postComment(String coordinateId, String text, String reputation) throws Exception {
        Map<String, String> form = new HashMap<String, String>();
        form.put("cmd", "post_comment");
        form.put("coodinate_id", coordinateId);
        form.put("comment", text);
        form.put("reputation", reputation);
        form.put("user_name", "tester");
        // The icon name is sent empty.
        form.put("user_icon_name", "");
        assertTrue(request(form).contains("<success"));
    }

    private static int countComments(String coordinateId) throws Exception {
        int count = 0;
        // Pages through get_comments 20 at a time until a reply carries the first-comment flag.
        // Each page adds its count of "<comment " tags. split with limit -1 gives one piece more
        // than there are matches, so two comments give three pieces and add 2.
        for (int offset = 0; ; offset += 20) {
            Map<String, String> form = new HashMap<String, String>();
            form.put("cmd", "get_comments");
            form.put("coodinate_id", coordinateId);
            form.put("comment_offset", String.valueOf(offset));
            String xml = request(form);
            count += xml.split("<comment ", -1).length - 1;
            if (xml.contains("is_reach_first_comment=\"true\"")) {
                return count;
            }
        }
    }

    private static String request(Map<String, String> form) throws Exception {
        // Every request carries app_api_key, made from SecretKeyHolder's bytes read as UTF-8.
        form.put("app_api_key", new String(SecretKeyHolder.keyBytes, "UTF-8"));
        // MultipartPoster sends the form to the server's PHP base URL, and the reply body is read
        // back as a UTF-8 string.
        HttpURLConnection connection = new MultipartPoster().post(ServerUrls.getPhpBaseUrl(RuntimeEnvironment.getApplication()), form);
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /**
     * Returns only the HTTP status of a plain request. The finally block disconnects on success
     * and on failure.
     */
    private static int status(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    private static void idle() {
        // Runs the tasks now due on the main looper, which is where the screen's callbacks land.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the UI thread run until the condition holds; the requests run on their own threads. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is ten seconds from the first check.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Past the deadline the test fails with "timed out" instead of hanging.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The short sleep gives the request threads time to post their results before the next
            // idle.
            Thread.sleep(20);
        }
    }
}
