/*
 * Drives the geo library end to end: each test starts a fresh SDK process with location permission
 * and GPS on, then startWithGeo starts the SDK, waits for the WORK state, registers a Collector
 * and turns geo on, waiting until the geo file has been downloaded into the geo database.
 * Simulated GPS fixes from moveTo then drive area detection, and the Collector records each
 * broadcast event. WorkManager's tasks are held in workManagerTasks until the first test opens it,
 * so geo logs reach the log server only after the event checks. The second test deletes the geo
 * object from the local S3 server, runs a resource update and expects every geo table emptied,
 * restoring the object afterwards.
 */
package jp.co.evvetro.ppsdk.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static jp.co.evvetro.ppsdk.SdkHost.start;
import static jp.co.evvetro.ppsdk.SdkHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.work.WorkManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.evvetro.ppsdk.SdkHost;
import jp.co.evvetro.ppsdk.SdkHost.GatedExecutor;
import jp.co.evvetro.ppsdk.core.PPSDKManager;
import jp.co.evvetro.ppsdk.core.control.PP3CSDKController;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState;
import jp.co.evvetro.ppsdk.core.s3update.S3ResourceManager;
import jp.co.evvetro.ppsdk.geo.database.GeoDatabaseAccessor;
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoEvent;
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoS3FilePathDBEntity;
import localserver.LocalServer;
import localserver.PpsdkServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The SDK's geo library as the app starts the SDK (PPSDKManager.init, then the service start and
 * the geo flag, as an app calls them), against the local S3 replacement's geo file
 * (stubs/data/ppsdk/s3/.../geo/533946/geoareas.json.gz: circle 101 and polygon 102 near Tokyo
 * Station), with locations set through Android's LocationManager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GeoDetectTest {
    /**
     * Action of the SDK's geo event broadcast; both the app's declared receiver and the Collector
     * filter on it.
     */
    private static final String GEO_EVENT = "jp.evvetro.android.geo.event";
    /**
     * Key of the geo object on the local S3 server; it is read from the stub tree, deleted and
     * restored, and must equal the path stored in the geo database.
     */
    private static final String GEO_FILE = "ppsdk3-s3/19fad25b7b2b1d2a0393e357e19af7e3e051529fbe6eccb403ca7c53c60043f7/geo/533946/geoareas.json.gz";

    private Application app;
    private LocationManager locationManager;
    private final GatedExecutor workManagerTasks = new GatedExecutor(); // WorkManager's tasks wait until the test lets them run
    /**
     * Counts the fixes sent so far, so each fix's elapsed realtime is later than the one before.
     */
    private int fixes;

    /** The app's side of the geo event broadcast, as an app's PPGEOReceiver writes it. */
    static final class Collector extends PPGEOReceiver {
        /**
         * onGeoEvent and size() lock this same list, so the count that waitFor polls matches what
         * the receiver has added.
         */
        final List<PPGEOResult> results = new ArrayList<>();

        @Override
        public boolean onGeoEvent(Context context, PPGEOResult geoInfo) {
            synchronized (results) {
                results.add(geoInfo);
            }
            return true;
        }

        int size() {
            synchronized (results) {
                return results.size();
            }
        }
    }

    @AfterClass
    public static void stopServer() {
        // The local server is shared by every test of this class and is stopped once, after the
        // last of them.
        LocalServer.stop();
    }

    @Before
    public void setUp() throws Exception {
        // WorkManager is handed the gated executor here, so its queued work cannot run before the
        // test calls open().
        app = SdkHost.freshProcess(workManagerTasks);
        // Permissions are granted before the SDK starts, so its location requests are allowed from
        // the first fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locationManager = app.getSystemService(LocationManager.class);
        // Both the location switch and the GPS provider are turned on, because moveTo simulates
        // fixes from that provider.
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Starts the SDK, lets the app's receiver and a collector listen, turns geo on and waits for the download. */
    private Collector startWithGeo() throws Exception {
        PPSDKManager.init(app);
        PPSDKManager manager = PPSDKManager.sharedManager(app);
        assertEquals("0", start(manager));
        PP3CSDKController.SdkContext ctx = PP3CSDKController.Companion.getInstance(app).mSdkContext;
        // Geo is turned on only once the SDK reports WORK.
        waitFor(() -> ctx.getPpsdkStateAccessor().getPPSdkState() == PP3CPPSdkState.WORK);
        Collector collector = new Collector();
        app.registerReceiver(collector, new IntentFilter(GEO_EVENT), Context.RECEIVER_NOT_EXPORTED);
        manager.setGeoServiceFlag(true);
        // A positive last update time marks the finished download; 0 is the default of a file
        // never fetched.
        waitFor(() -> sp().getLong("geo_update_last_time", 0) > 0);
        return collector;
    }

    private SharedPreferences sp() {
        // Preferences file of the SDK core, where the geo update times are read from.
        return app.getSharedPreferences("jp.evvetro.ppsdk3.pp3c_sharepreference", Context.MODE_PRIVATE);
    }

    @Test
    public void enteringAndLeavingTheCircleAndThePolygonIsBroadcastAndLogged() throws Exception {
        // the app declares its receiver of the SDK's geo events
        List<ResolveInfo> declared = app.getPackageManager().queryBroadcastReceivers(
                new Intent(GEO_EVENT).setPackage(app.getPackageName()), 0);
        assertEquals("com.lanrelia.geoobjectmap.GeoplaGeofencingEventReceiver", declared.get(0).activityInfo.name);

        // The log server keeps batches across tests, so only batches after this count are checked
        // below.
        int batchesBefore = PpsdkServer.logBatches().size();
        // geo on: the geo resources are downloaded into the geo database
        Collector collector = startWithGeo();
        // The different defaults (-1 and 0) make the check fail if either time is missing.
        assertEquals(sp().getLong("geoResourceUpdateTime", -1), sp().getLong("geo_update_last_time", 0));
        GeoDatabaseAccessor db = new GeoDatabaseAccessor(app);
        // Two areas (circle 101, polygon 102), two tags (11, 12) and three tag-notice links.
        assertEquals(Integer.valueOf(2), db.countGeoDBData("geo_data"));
        assertEquals(Integer.valueOf(2), db.countGeoDBData("geo_tag_data"));
        assertEquals(Integer.valueOf(3), db.countGeoDBData("geo_tag_data_and_notice_data"));
        ArrayList<PP3GGeoS3FilePathDBEntity> files = db.getGeoS3FilePathDataList(null, 10);
        assertEquals(1, files.size());
        assertEquals(GEO_FILE, files.get(0).getGeoS3FilePath());
        assertEquals("533946", files.get(0).getGeoMesh());

        // far from any mesh of the geo file: no event
        SharedPreferences geoPrefs = app.getSharedPreferences("jp.evvetro.ppsdk3.geofence.pp3g_sharepreference", Context.MODE_PRIVATE);
        // Waiting for this latitude in the stored location proves the fix was processed, so the
        // zero count is not just an event still on its way.
        moveTo(34.7025, 135.4959);
        waitFor(() -> geoPrefs.getString("update_geo_location_info", "").contains("34.7025"));
        assertEquals(0, collector.size());

        moveTo(35.6843, 139.7636); // inside circle 101
        waitFor(() -> collector.size() >= 1);
        // tag 11's notice for "at" is shown
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        // This one fix yields two events, LEFT for 101 then AT for 102, so the count goes from 1
        // to 3.
        moveTo(35.6802, 139.7702); // inside polygon 102: leaves 101, enters 102
        waitFor(() -> collector.size() >= 3);
        moveTo(35.6830, 139.7740); // outside both, same mesh: leaves 102
        waitFor(() -> collector.size() >= 4);
        // Idling the main looper delivers any broadcast still pending before the exact count of 4
        // is asserted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, collector.size());
        assertEvent(collector.results.get(0), 101, PP3GGeoEvent.AT, "11:shelter:AT");
        assertEvent(collector.results.get(1), 101, PP3GGeoEvent.LEFT, "11:shelter:LEFT");
        // Tags of an event come as id:name:event strings, in order; polygon 102 carries both tags.
        assertEvent(collector.results.get(2), 102, PP3GGeoEvent.AT, "11:shelter:AT", "12:water:AT");
        assertEvent(collector.results.get(3), 102, PP3GGeoEvent.LEFT, "11:shelter:LEFT", "12:water:LEFT");

        // the geo logs (one per tag and event) go out with the SDK's log sends
        workManagerTasks.open();
        List<String> geos = new ArrayList<>();
        waitFor(() -> {
            // The lambda runs again on each poll, so the list is rebuilt from every batch since
            // batchesBefore.
            geos.clear();
            for (JSONObject batch : PpsdkServer.logBatches().subList(batchesBefore, PpsdkServer.logBatches().size())) {
                JSONArray logs = batch.getJSONObject("logs").optJSONArray("geos"); // a batch may hold notice logs only
                for (int i = 0; logs != null && i < logs.length(); i++) {
                    JSONObject log = logs.getJSONObject(i);
                    geos.add(log.getJSONObject("geo").getInt("id") + ":" + log.getJSONObject("geo").getString("event")
                            + ":" + log.getJSONObject("geo_tag").getInt("id") + ":" + log.getJSONObject("geo_tag").getString("event")
                            + ":" + log.getJSONObject("callback").getBoolean("continue"));
                }
            }
            // Six logs expected: area 101 at and left with tag 11, and area 102 at and left with
            // each of tags 11 and 12.
            return geos.size() >= 6;
        });
        geos.sort(null); // the store hands out its newest logs first; each log carries its log_idx
        assertEquals(List.of("101:at:11:at:true", "101:left:11:left:true", "102:at:11:at:true", "102:at:12:at:true",
                "102:left:11:left:true", "102:left:12:left:true"), geos);
    }

    @Test
    public void aGeoFileGoneFromS3IsRemovedWithTheAreasTagsAndNoticesOnlyItHeld() throws Exception {
        startWithGeo();
        PP3CSDKController.SdkContext ctx = PP3CSDKController.Companion.getInstance(app).mSdkContext;
        GeoDatabaseAccessor db = new GeoDatabaseAccessor(app);
        assertEquals(Integer.valueOf(2), db.countGeoDBData("geo_data"));
        // The stub's bytes are read before the delete, so the finally block can put the object
        // back for later tests.
        byte[] file = Files.readAllBytes(Paths.get("stubs/data/ppsdk/s3", GEO_FILE));
        PpsdkServer.deleteObject(GEO_FILE);
        try {
            // the next app auth reports the geo resources changed; the sync finds the file only locally
            sp().edit().remove("app_auth_other_component_time").commit();
            // The update runs directly on the SDK context's accessors, with the current time.
            S3ResourceManager.Companion.runUpdate(app, ctx.getSharePreferenceAccessor(), ctx.getNetworkAccessor(),
                    ctx.getUserDataAccessor(), ctx.getAppSettingAccessor(), ctx.getRemoteConfigAccessor(),
                    ctx.getS3TokenAccessor(), ctx.getS3ResourceAccessor(), System.currentTimeMillis());
        } finally {
            // Restoring in finally keeps the object present even when runUpdate throws.
            PpsdkServer.putObject(GEO_FILE, new String(file, StandardCharsets.UTF_8));
        }
        // Every geo table, link tables included, must be empty, since this file was the only one
        // holding these rows.
        for (String table : List.of("geo_s3file_path", "geo_data_and_s3file", "geo_data", "geo_tag_data",
                "geo_tag_data_and_geo_data", "geo_tag_data_and_notice_data")) {
            assertEquals(table, Integer.valueOf(0), db.countGeoDBData(table));
        }
        // The default -1 tells a reset to 0 apart from a missing value.
        assertEquals(0L, sp().getLong("geo_update_last_time", -1));
    }

    /**
     * Compares the area id, the event and the ordered tag list, each tag as id:name:event.
     */
    private static void assertEvent(PPGEOResult result, int geoId, PP3GGeoEvent event, String... tags) {
        assertEquals(geoId, result.getGeoId());
        assertEquals(event, result.getGeoEvent());
        List<String> actual = new ArrayList<>();
        for (PPGEOResult.PPGEOTagResult tag : result.getGeoTags()) {
            actual.add(tag.getGeoTagId() + ":" + tag.getGeoTagName() + ":" + tag.getGeoTagEvent());
        }
        assertEquals(List.of(tags), actual);
    }

    /** A new fix from the GPS provider, later than the SDK's 5-minute location interval. */
    private void moveTo(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // The circle judgement widens its unknown band by the fix's accuracy, so a 10 m accuracy
        // keeps that band narrow.
        location.setAccuracy(10f);
        location.setTime(System.currentTimeMillis());
        // The 1st fix is at 10 min, the 2nd at 20 min, and so on, so each fix comes 10 minutes
        // after the last and is past the 5-minute interval.
        location.setElapsedRealtimeNanos(TimeUnit.MINUTES.toNanos(10L * ++fixes));
        shadowOf(locationManager).simulateLocation(location);
    }
}
