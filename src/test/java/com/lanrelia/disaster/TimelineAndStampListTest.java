/*
 * Robolectric tests drive the comment timeline and the stamp list, both opened from the map's
 * menu, against the local server. Comments are posted to the server over HTTP before a screen is
 * built. The screens load in the background, so each test waits with waitFor for the list or the
 * started activity before it checks anything. GeoDatabase is one instance per application and
 * keeps its rows between tests, so the stamp tests count what was already there and delete the
 * stamps they add. The cancel test stops the local server and answers the app's request itself on
 * port 8765.
 */
package com.lanrelia.disaster;

import static com.lanrelia.disaster.DisasterMapActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.lanrelia.geoobjectmap.Comment;
import com.lanrelia.geoobjectmap.CommentAdapter;
import com.lanrelia.geoobjectmap.GeoDatabase;
import com.lanrelia.geoobjectmap.GeoObject;
import com.lanrelia.geoobjectmap.MultipartPoster;
import com.lanrelia.geoobjectmap.ServerUrls;
import com.lanrelia.geoobjectmap.Stamp;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
import org.robolectric.shadows.ShadowToast;

/**
 * The timeline of comments and the stamp list, reached from the map's menu and run against the
 * local server (comments posted there, spots from its seed file).
 */
@RunWith(RobolectricTestRunner.class)
public class TimelineAndStampListTest {

    /**
     * Runs once after the whole class; stopping the server here and not after each test lets the
     * tests share the comments they post.
     */
    @AfterClass
    public static void stopServer() {
        LocalServer.stop();
    }

    /**
     * Runs before every test, so the server is started again after the cancel test has stopped it
     * to free its port.
     */
    @Before
    public void start() throws Exception {
        LocalServer.start();
    }

    @Test
    public void mapMenuStartsTimelineAndStampList() {
        DisasterMapActivity map = Robolectric.buildActivity(DisasterMapActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(map);
        // The item must report itself handled. The shadow hands out started intents in order, so
        // the timeline's for-result start is taken before the stamp list's plain start is checked.
        assertTrue(map.onOptionsItemSelected(new RoboMenuItem(R.id.menu_map_show_timeline)));
        ShadowActivity.IntentForResult timeline = shadow.getNextStartedActivityForResult();
        assertEquals(DisasterTimelineActivity.class.getName(), timeline.intent.getComponent().getClassName());
        assertEquals(101, timeline.requestCode);
        assertEquals(4, timeline.intent.getIntExtra("interstitial_interval", 0)); // the map's ad choice, for the info screen
        assertTrue(map.onOptionsItemSelected(new RoboMenuItem(R.id.menu_map_my_stamp_list)));
        assertEquals(DisasterMyStampListActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void timelineShowsNewestCommentsPagesAndLikes() throws Exception {
        // Posted oldest first, so c24 is the newest and ids.get(24) is its server id.
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < 25; i++) {
            ids.add(post("1006", "c" + i));
        }
        DisasterTimelineActivity activity = Robolectric.buildActivity(DisasterTimelineActivity.class, new Intent()).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.activity_timeline_listView_comments);
        CommentAdapter adapter = (CommentAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // The adapter fills in the background; the first page holds 20 of the 25, newest first, so
        // c24 is at 0 and c5 (24 minus 19) at 19.
        waitFor(() -> adapter.getCount() == 20);
        assertEquals("c24", adapter.getItem(0).text);
        assertEquals("Osaka Castle Park shelter", adapter.getItem(0).geoObjectName);
        assertEquals("c5", adapter.getItem(19).text);
        View more = activity.findViewById(R.id.view_listFooter_comment_btn_continue);
        assertEquals(View.VISIBLE, more.getVisibility());

        // the next page starts after the last comment shown and leaves it out
        more.performClick();
        // Waits for at least 25 rows; only positions 20 to 24 are checked below.
        waitFor(() -> adapter.getCount() >= 25);
        for (int i = 0; i < 5; i++) {
            // Position 20 + i holds c(4 - i): c4 at 20 down to c0 at 24, so c5 from the first page
            // is not shown twice.
            assertEquals("c" + (4 - i), adapter.getItem(20 + i).text);
        }

        Comment newest = adapter.getItem(0);
        // A fresh row view is built from the adapter, and its like button is clicked at position
        // 0, the newest comment.
        adapter.getView(0, null, list).findViewById(R.id.view_listItem_comment_RelativeLayout_likeButtonParent).performClick();
        GeoDatabase db = GeoDatabase.getInstance(activity);
        // The like counts only when both the adapter's Comment object shows one like and the local
        // database has recorded the like under the comment's server id.
        waitFor(() -> newest.likesCount == 1 && db.hasCommentLike(ids.get(24)));
        // The timeline reports a change in its result intent, read from the shadow.
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("is_geo_edited", false));
    }

    @Test
    public void commentOpensItsSpotOrTellsItIsGone() throws Exception {
        // Posted first, so with the second post it ends up at position 1 and the 1005 comment at
        // position 0.
        post("9999", "on a removed spot");
        post("1005", "blankets are here");
        DisasterTimelineActivity activity = Robolectric.buildActivity(DisasterTimelineActivity.class, new Intent()).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.activity_timeline_listView_comments);
        CommentAdapter adapter = (CommentAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        waitFor(() -> adapter.getCount() > 1);

        adapter.getView(0, null, list).findViewById(R.id.view_listItem_comment_LinearLayout_geoObjectInfoParent).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // Opening a spot goes through the server first, so the test waits until an activity has
        // been started.
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        Intent info = shadow.getNextStartedActivityForResult().intent;
        assertEquals("com.lanrelia.disaster.DisasterSpotInfoActivity", info.getComponent().getClassName());
        // The snapshot carries the coordinate id in name and the spot's title from the server's
        // seed data.
        GeoObject.GeoObjectSnapshot spot = (GeoObject.GeoObjectSnapshot) info.getSerializableExtra("geo_info");
        assertEquals("1005", spot.name);
        assertEquals("Shinjuku Chuo Park shelter", spot.title);
        assertEquals(4, info.getIntExtra("interstitial_interval", 0));

        // the server's geo_object_not_found reaches the screen as its own message
        adapter.getView(1, null, list).findViewById(R.id.view_listItem_comment_LinearLayout_geoObjectInfoParent).performClick();
        // Position 1 is the comment on 9999; the waitFor only ends when this exact text has been
        // shown in a toast.
        waitFor(() -> "That spot has already been removed from the map.".equals(ShadowToast.getTextOfLatestToast()));
        // No info screen is started for a spot the server does not have.
        assertNull(shadow.peekNextStartedActivityForResult());
    }

    @Test
    public void stampListShowsStampsResyncsOpensAndDeletes() {
        GeoDatabase db = GeoDatabase.getInstance(RuntimeEnvironment.getApplication());
        // Stamps left from earlier runs are counted, so the label checks below hold whatever the
        // database already contains.
        long before = db.countStamps();
        db.insertStamp("1005", "Shinjuku Chuo Park shelter", null);
        // The short sleep gives the second stamp a later time, so it is listed first.
        SystemClock.sleep(5); // stamps are listed by time
        // insertStamp returns the row id, kept to check that the re-sync updates this row and does
        // not add a new one.
        long outdated = db.insertStamp("1006", "Old name of the park", "gone.jpg");
        DisasterMyStampListActivity activity = Robolectric.buildActivity(DisasterMyStampListActivity.class, new Intent()).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.activity_MyStampList_ListView_stampList);
        assertEquals("My stamps: " + (before + 2), ((TextView) activity.findViewById(R.id.activity_MyStampList_TextView_numOfStamps)).getText().toString());
        assertEquals("Old name of the park", rowName(list, 0)); // newest first

        // a tap re-syncs the stamp with the server's copy of the spot, then opens the spot
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ShadowActivity shadow = shadowOf(activity);
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        assertEquals("com.lanrelia.disaster.DisasterSpotInfoActivity", shadow.getNextStartedActivityForResult().intent.getComponent().getClassName());
        // After the re-sync the row keeps its id and takes the server's name, and its thumbnail
        // file name becomes null.
        Stamp synced = db.getStampsByCoordinate("1006").get(0);
        assertEquals(outdated, synced.id);
        assertEquals("Osaka Castle Park shelter", synced.name);
        assertNull(synced.topPictureThumbnailFileName);
        // The list row is refreshed in the background, so the test waits for the new name.
        waitFor(() -> "Osaka Castle Park shelter".equals(rowName(list, 0)));

        // a long press asks, and Yes deletes the stamp
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // Idling the main looper lets the yes/no dialog fragment be added before it is looked up
        // by tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment ask = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tag_yes_no_dialog_for_removing_stamp");
        ((AlertDialog) ask.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(db.getStampsByCoordinate("1006").isEmpty());
        // Only the 1006 stamp is removed, so the list and the label drop to before + 1 while the
        // 1005 stamp stays.
        assertEquals(before + 1, list.getAdapter().getCount());
        assertEquals("My stamps: " + (before + 1), ((TextView) activity.findViewById(R.id.activity_MyStampList_TextView_numOfStamps)).getText().toString());
        assertFalse(db.getStampsByCoordinate("1005").isEmpty());
        // Removes the other stamp this test added, leaving the count as it was.
        db.deleteStampsByCoordinate("1005"); // the database outlives the test
    }

    @Test
    public void cancelOnTheProgressDialogDropsTheDownload() throws Exception {
        GeoDatabase db = GeoDatabase.getInstance(RuntimeEnvironment.getApplication());
        db.insertStamp("1004", "Stamped name", null);
        // a server that answers only after the test has pressed Cancel
        LocalServer.stop();
        try (ServerSocket server = new ServerSocket()) {
            // Lets the bind succeed even while the port the local server just closed is still held
            // by the system.
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress("127.0.0.1", 8765));
            // accept fails after 10 seconds instead of hanging the test if the app never connects.
            server.setSoTimeout(10000);
            DisasterMyStampListActivity activity = Robolectric.buildActivity(DisasterMyStampListActivity.class, new Intent()).setup().get();
            ListView list = (ListView) activity.findViewById(R.id.activity_MyStampList_ListView_stampList);
            // Position 0 is the 1004 stamp just inserted, since the list puts the newest first.
            list.performItemClick(null, 0, 0);
            try (Socket client = server.accept()) {
                client.setSoTimeout(10000);
                InputStream in = client.getInputStream();
                // Reads the whole request before replying, so the app's send finishes and its
                // progress dialog can show.
                readRequest(in);
                shadowOf(Looper.getMainLooper()).idle();
                DialogFragment progress = (DialogFragment) activity.getSupportFragmentManager()
                        .findFragmentByTag("tag_progress_dialog_for_downloading_geo_object");
                ((AlertDialog) progress.getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
                shadowOf(Looper.getMainLooper()).idle();

                // A valid one-spot reply with a new name, sent after the cancel so that it can be
                // seen to be ignored.
                byte[] xml = ("<geo_objects><geo_object coordinate_id=\"1004\" name=\"Renamed on the server\" lat=\"35.6\" lng=\"139.7\""
                        + " reputation_avg=\"0\" reputation_1=\"0\" reputation_2=\"0\" reputation_3=\"0\" reputation_4=\"0\" reputation_5=\"0\""
                        + " sns_service=\"0\" genre=\"0\"/></geo_objects>").getBytes(StandardCharsets.UTF_8);
                OutputStream out = client.getOutputStream();
                // Content-Length and Connection: close let the app read the body to its end and
                // then close its side.
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/xml\r\nContent-Length: " + xml.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(xml);
                out.flush();
                // Drains the socket until the app closes it, so the reply is fully read before the
                // socket is closed here.
                while (in.read() != -1) {
                    // until the app has read the reply and let go of the connection
                }
            }
            Thread.sleep(500); // time for the app to act on the reply
            shadowOf(Looper.getMainLooper()).idle();
            // After the cancel, the reply neither opens the spot nor renames the stamp.
            assertNull(shadowOf(activity).peekNextStartedActivityForResult());
            assertEquals("Stamped name", db.getStampsByCoordinate("1004").get(0).name);
            db.deleteStampsByCoordinate("1004"); // the database outlives the test
        }
    }

    /**
     * Reads the request one byte at a time, each byte taken as a char, until the blank line that
     * ends the headers. It then skips as many body bytes as a Content-Length header gives (any
     * case, spaces allowed after the colon), or none without one; for Content-Length: 42 it reads
     * 42 more bytes.
     */
    private static void readRequest(InputStream in) throws Exception {
        StringBuilder head = new StringBuilder();
        while (!head.toString().endsWith("\r\n\r\n")) {
            head.append((char) in.read());
        }
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)content-length: *(\\d+)").matcher(head);
        for (int n = m.find() ? Integer.parseInt(m.group(1)) : 0; n > 0; n--) {
            in.read();
        }
    }

    /**
     * Builds a fresh row from the adapter at that position and returns its point name text.
     */
    private static String rowName(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.view_listItemStamp_TextView_pointName)).getText().toString();
    }

    /** Posts a comment to the server, as the info screen's comment form does; returns its id. */
    private static String post(String coordinateId, String text) throws Exception {
        Map<String, String> fields = new HashMap<>();
        fields.put("cmd", "post_comment");
        fields.put("coodinate_id", coordinateId);
        fields.put("comment", text);
        fields.put("reputation", "4");
        fields.put("user_name", "tester");
        fields.put("user_icon_name", "user_icon_woman_01");
        HttpURLConnection connection = new MultipartPoster().post(ServerUrls.getPhpBaseUrl(RuntimeEnvironment.getApplication()), fields);
        try (InputStream in = connection.getInputStream()) {
            String reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return reply.replaceAll("(?s).*comment_id=\"([0-9]+)\".*", "$1");
        }
    }
}
