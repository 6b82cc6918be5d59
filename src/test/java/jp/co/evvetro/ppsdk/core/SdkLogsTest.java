/*
 * Runs the Wi-Fi and location log generators by hand against Robolectric's shadowed WifiManager
 * and LocationManager. Each generator gets real preference, database and remote-config accessors,
 * a state supplier fixed at WORK, and a task manager that only collects tasks. A test enables or
 * refreshes the generator so that it registers its task, then calls doTask itself and reads the
 * log store. Depending on the test, that shows a change in access points yields a new log, or a
 * stored location becomes one location log.
 */
package jp.co.evvetro.ppsdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.HandlerThread;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import jp.co.evvetro.ppsdk.core.access.AppSettingAccessor;
import jp.co.evvetro.ppsdk.core.access.RemoteConfigAccessor;
import jp.co.evvetro.ppsdk.core.access.SharedPreferenceAccessor;
import jp.co.evvetro.ppsdk.core.control.WifiLogGenerator;
import jp.co.evvetro.ppsdk.core.database.LocationDbAccessor;
import jp.co.evvetro.ppsdk.core.database.LogDbAccessor;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CDebugLogGeneratorIF;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogDBEntity;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogSenderManagerIF;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CTaskManagerIF;
import jp.co.evvetro.ppsdk.core.location.PP3CLocationLogGenerator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowScanResult;

/** The SDK's Wi-Fi and location logs: from the device's readings into the log store. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkLogsTest {
    /**
     * JUnit creates a new instance for each test, so these accessors and the task list are built
     * fresh every time.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferenceAccessor sp = new SharedPreferenceAccessor(app, PPSDKManagerTest.PREFS);
    private final LogDbAccessor logDb = new LogDbAccessor(app);
    private final List<PP3CBaseTask> tasks = new ArrayList<>();
    /**
     * This task manager queues nothing and runs nothing; it only records tasks. Tests take the
     * generator's task from index 0 and run it directly, and updateState does nothing.
     */
    private final PP3CTaskManagerIF taskManager = new PP3CTaskManagerIF() {
        @Override
        public void addTask(PP3CBaseTask task, boolean network) {
            tasks.add(task);
        }

        @Override
        public void updateState(HandlerThread sdkThread) {
        }
    };

    /** An implementation whose methods do nothing (the generator only holds these). */
    @SuppressWarnings("unchecked")
    private static <T> T mock(Class<T> type) {
        // The dynamic proxy returns -1 from methods that return long and null from all others.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) ->
                method.getReturnType() == long.class ? -1L : null);
    }

    @Test
    public void wifiScanBecomesOneLogUntilTheAccessPointsChange() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);
        WifiManager wifi = app.getSystemService(WifiManager.class);
        // A single access point is reported. Two runs of the task with the same scan store one
        // log, and a different BSSID stores a second log, for 2 in total.
        shadowOf(wifi).setScanResults(List.of(ShadowScanResult.newInstance("home", "aa:bb:cc:00:00:01", "", -40, 2412)));
        WifiLogGenerator generator = new WifiLogGenerator(app, sp, () -> PP3CPPSdkState.WORK, taskManager, logDb,
                new RemoteConfigAccessor(app));
        // Enabling the generator is what puts its task in the list read at index 0.
        generator.setEnabled(true);

        tasks.get(0).doTask(app);
        tasks.get(0).doTask(app);
        List<PP3CLogDBEntity> logs = logDb.getLogList(false, 10);
        assertEquals(1, logs.size());
        JSONObject log = new JSONObject(logs.get(0).getLog());
        assertEquals("aa:bb:cc:00:00:01", log.getJSONArray("wifi").getJSONObject(0).getString("bssid"));

        shadowOf(wifi).setScanResults(List.of(ShadowScanResult.newInstance("cafe", "aa:bb:cc:00:00:02", "", -60, 2437)));
        tasks.get(0).doTask(app);
        assertEquals(2, logDb.getLogList(false, 10).size());
    }

    @Test
    public void lastKnownLocationIsStoredThenSentAsOneLocationLog() throws Exception {
        // Fine location permission, an enabled GPS provider and a simulated fix give the generator
        // a last known position to read.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(35.6812);
        location.setLongitude(139.7671);
        location.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(location);

        LocationDbAccessor locationDb = new LocationDbAccessor(app);
        PP3CLocationLogGenerator generator = new PP3CLocationLogGenerator(app, new AppSettingAccessor(app, sp), sp,
                () -> PP3CPPSdkState.WORK, new RemoteConfigAccessor(app), locationDb, logDb,
                mock(PP3CLogSenderManagerIF.class), mock(PP3CDebugLogGeneratorIF.class), taskManager);
        // refreshState with the WORK state registers the location task that the next line runs.
        generator.refreshState(new HandlerThread("sdk"));
        tasks.get(0).doTask(app);

        // The location table is empty after one task run. The stored point has moved into the
        // single location log checked below.
        assertEquals(Integer.valueOf(0), locationDb.countLocationData());
        List<PP3CLogDBEntity> logs = logDb.getLogList(false, 10);
        assertEquals(1, logs.size());
        assertEquals("location", logs.get(0).getLogType());
        JSONObject point = new JSONObject(logs.get(0).getLog()).getJSONArray("locations").getJSONObject(0);
        // The latitude is compared with a tolerance of 1e-6. The fine flag is true for this fix,
        // which comes from the GPS provider with fine permission granted.
        assertEquals(35.6812, point.getDouble("lat"), 1e-6);
        assertTrue(point.getBoolean("fine"));
    }
}
