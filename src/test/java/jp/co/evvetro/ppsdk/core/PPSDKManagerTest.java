/*
 * Runs the SDK end to end under Robolectric against the local server: init, service start, remote
 * config, scheduled workers, log sending, and stop. It also checks a rejected app key, a refused
 * log send and the later resend, a remote config that matches the advertising id, and the
 * disclosure dialog. Each test starts from SdkHost.freshProcess, which gives it a new WorkManager
 * whose task queue stays held until the test opens it. Tests that register a different key with
 * the server put APP_KEY back in a finally block. Later tests in the class then still
 * authenticate.
 */
package jp.co.evvetro.ppsdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static jp.co.evvetro.ppsdk.SdkHost.start;
import static jp.co.evvetro.ppsdk.SdkHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import jp.co.evvetro.ppsdk.SdkHost;
import jp.co.evvetro.ppsdk.SdkHost.GatedExecutor;
import jp.co.evvetro.ppsdk.core.consts.PP3CUserInformationDisclosureType;
import jp.co.evvetro.ppsdk.core.control.PP3CSDKController;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState;
import jp.co.evvetro.ppsdk.core.s3update.S3ResourceManager;
import jp.co.evvetro.ppsdk.core.user_information_disclosure.entity.DisclosureInfo;
import jp.co.evvetro.ppsdk.core.user_information_disclosure.view.PP3CUserInformationDisclosureDialogActivity;
import jp.co.evvetro.ppsdk.core.util.HashUtil;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import kotlin.Unit;
import localserver.LocalServer;
import localserver.PpsdkServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The SDK as the app starts it (MainApplication.onCreate: PPSDKManager.init, then the service
 * start), against the local replacement of its servers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PPSDKManagerTest {
    /**
     * This is the SDK's own preferences file name. SdkLogsTest uses the same file.
     */
    static final String PREFS = "jp.evvetro.ppsdk3.pp3c_sharepreference";
    /**
     * This is the key the local server holds for this app. Registering any other key makes the
     * server refuse the app until this one is registered again.
     */
    static final String APP_KEY = "PPSDK3-PLACEHOLDER-APP-AUTH-KEY-LOCAL-SERVER-0001";

    private Application app;
    /**
     * This executor holds WorkManager's tasks until open() is called. Jobs the SDK enqueues during
     * start therefore do not run until the test allows it.
     */
    private GatedExecutor workManagerTasks;

    /**
     * The server is started in every setUp but stopped only once, after all tests. State such as
     * the stored log batches therefore carries over from one test to the next.
     */
    @AfterClass
    public static void stopServer() {
        LocalServer.stop();
    }

    @Before
    public void setUp() throws Exception {
        // Each test needs a new executor, because the previous test's executor may already be
        // open.
        workManagerTasks = new GatedExecutor();
        app = SdkHost.freshProcess(workManagerTasks);
    }

    @Test
    public void initAndServiceStartReachWorkAndSendLogs() throws Exception {
        // The server's batch list keeps batches from earlier tests. Only the entries from this
        // index on belong to this run.
        int batchesBefore = PpsdkServer.logBatches().size();
        PPSDKManager.init(app);
        PPSDKManager manager = PPSDKManager.sharedManager(app);
        assertFalse(manager.getServiceFlag());

        String code = start(manager);
        // A result code of "0" means the start succeeded. The rejected-key test below gets "1003".
        assertEquals("0", code);
        assertTrue(manager.getServiceFlag());

        SharedPreferences sp = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        assertNotNull(sp.getString("session_token", null));
        PP3CSDKController controller = PP3CSDKController.Companion.getInstance(app);
        // The test opens the task queue only after the SDK reaches WORK. The remote-config load
        // and job enqueueing happen while the queue is still held.
        waitFor(() -> controller.mSdkContext.getPpsdkStateAccessor().getPPSdkState() == PP3CPPSdkState.WORK);
        // the jobs were enqueued while the remote config loaded; WorkManager runs them from here on
        workManagerTasks.open();

        // remote config fetched from S3 and stored
        long configTime = sp.getLong("remoteconfigUpdateTime", 0);
        assertTrue(configTime > 0);
        // The two stored times must be equal, so one fetch wrote both keys.
        assertEquals(configTime, sp.getLong("remoteconfig_update_last_time", -1));
        SharedPreferences rc = app.getSharedPreferences("jp.evvetro.ppsdk3.pp3c_remote_config", Context.MODE_PRIVATE);
        assertTrue(rc.getString("s3key", "").endsWith("/remoteconfig/remoteconfig.json.gz"));
        // The value 10800 comes from the remote config the local server serves, read back through
        // the SDK's accessor.
        assertEquals(Integer.valueOf(10800), controller.mSdkContext.getRemoteConfigAccessor()
                .getValue("app_auth_api_update_interval", int.class, null));

        // the periodic workers are scheduled and run their tasks; the send task stores its time
        waitFor(() -> uniqueWorkCount("TAG_1000") == 1 && uniqueWorkCount("TAG_1001") == 1);
        waitFor(() -> sp.getLong("log_send_last_time", 0) > 0);

        // the user logs reach the log server and leave the local store
        AtomicReference<JSONObject> sent = new AtomicReference<>();
        // This loop scans only the batches added since the test began. It keeps the last one with
        // a non-empty users array and waits until one exists.
        waitFor(() -> {
            List<JSONObject> batches = PpsdkServer.logBatches();
            for (JSONObject batch : batches.subList(batchesBefore, batches.size())) {
                JSONArray users = batch.getJSONObject("logs").optJSONArray("users");
                if (users != null && users.length() > 0) {
                    sent.set(batch);
                }
            }
            return sent.get() != null;
        });
        JSONObject batch = sent.get();
        assertEquals(app.getPackageName(), batch.getString("app"));
        JSONObject user = batch.getJSONObject("logs").getJSONArray("users").getJSONObject(0);
        assertEquals("user", user.getString("type"));
        // (other logs, such as the advertising-id task's errors, may be written after the send)
        waitFor(() -> controller.mSdkContext.getLogDBAccessor().getLogList(null, 1000).stream()
                .noneMatch(log -> log.getLogType().equals("user")));

        // user data: a new log link id goes out at once in a fresh user log
        assertFalse(manager.setLogLinkId("x".repeat(161)));
        assertTrue(manager.setLogLinkId("link-0001"));
        waitFor(() -> userLogSentWith("link-0001"));

        // stopping the SDK cancels its two jobs and leaves the host app's own work in place
        WorkManager.getInstance(app).enqueueUniqueWork("host", ExistingWorkPolicy.KEEP,
                new OneTimeWorkRequest.Builder(HostWorker.class).setInitialDelay(1, TimeUnit.HOURS).build()).getResult().get();
        manager.serviceStop();
        waitFor(() -> uniqueWorkState("TAG_1000") == WorkInfo.State.CANCELLED
                && uniqueWorkState("TAG_1001") == WorkInfo.State.CANCELLED);
        assertEquals(WorkInfo.State.ENQUEUED, uniqueWorkState("host"));
    }

    /** Background work that the host app schedules itself. */
    public static final class HostWorker extends Worker {
        public HostWorker(Context context, WorkerParameters params) {
            super(context, params);
        }

        @Override
        public Result doWork() {
            return Result.success();
        }
    }

    /**
     * Returns the state of the first WorkInfo under the name. The work must exist, or get(0)
     * throws.
     */
    private WorkInfo.State uniqueWorkState(String name) throws Exception {
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().get(0).getState();
    }

    /**
     * Wraps a failed WorkManager lookup in an AssertionError, so waitFor ends with that error
     * instead of looping.
     */
    private int uniqueWorkCount(String name) {
        try {
            return WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Whether a user log with this log link id has reached the log server. */
    private static boolean userLogSentWith(String logLinkId) {
        // Checks every batch the server holds, not just this test's batches. It compares each user
        // entry's log_link_id.
        for (JSONObject batch : PpsdkServer.logBatches()) {
            JSONArray users = batch.optJSONObject("logs").optJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                if (logLinkId.equals(users.optJSONObject(i).optJSONObject("user").optString("log_link_id"))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void serviceStartWithARejectedKeyReportsAuthErrorAndStaysStopped() throws Exception {
        PPSDKManager.init(app);
        PPSDKManager manager = PPSDKManager.sharedManager(app);
        // Registering a different key makes the server reject the app. The start then reports
        // "1003", and the flag and state below stay stopped.
        PpsdkServer.registerApp(app.getPackageName(), "ANOTHER-KEY-THAN-THE-APP-HOLDS-0123456789");
        try {
            assertEquals("1003", start(manager));
        } finally {
            PpsdkServer.registerApp(app.getPackageName(), APP_KEY);
        }
        assertFalse(manager.getServiceFlag());
        PP3CSDKController controller = PP3CSDKController.Companion.getInstance(app);
        assertEquals(PP3CPPSdkState.STOP, controller.mSdkContext.getPpsdkStateAccessor().getPPSdkState());
    }

    @Test
    public void logsRefusedByTheServerStayAndAreSentAgainLater() throws Exception {
        PPSDKManager.init(app);
        PP3CSDKController.SdkContext ctx = PP3CSDKController.Companion.getInstance(app).mSdkContext;
        SharedPreferences sp = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int batchesBefore = PpsdkServer.logBatches().size();
        // One notice log is stored before the send, so the counts below are 1 after the refused
        // send and 0 after the resend.
        ctx.getLogDBAccessor().registerLog("notice", "{\"type\":\"notice\",\"action\":\"imp\"}", true);

        PpsdkServer.registerApp(app.getPackageName(), "ANOTHER-KEY-THAN-THE-APP-HOLDS-0123456789");
        try {
            // With the wrong key registered, this send is refused. The failure flag is set, the
            // log stays in the store, and no batch reaches the server.
            ctx.getLogSenderManager().sendRTLogs();
        } finally {
            PpsdkServer.registerApp(app.getPackageName(), APP_KEY);
        }
        assertTrue(sp.getBoolean("log_send_failure_flg", false));
        assertEquals(Integer.valueOf(1), ctx.getLogDBAccessor().countLogData());
        assertEquals(batchesBefore, PpsdkServer.logBatches().size());

        // The key is correct again, so the resend clears the flag, empties the store, and posts a
        // batch with the notice and an empty users array.
        ctx.getLogSenderManager().resendLogWhenFailed();
        assertFalse(sp.getBoolean("log_send_failure_flg", true));
        assertEquals(Integer.valueOf(0), ctx.getLogDBAccessor().countLogData());
        List<JSONObject> batches = PpsdkServer.logBatches();
        JSONObject logs = batches.get(batches.size() - 1).getJSONObject("logs");
        assertEquals("imp", logs.getJSONArray("notices").getJSONObject(0).getString("action"));
        assertEquals(0, logs.getJSONArray("users").length());
    }

    @Test
    public void remoteConfigForTheAdvertisingIdWinsOverTheDefault() throws Exception {
        PPSDKManager.init(app);
        PP3CSDKController.SdkContext ctx = PP3CSDKController.Companion.getInstance(app).mSdkContext;
        ctx.getUserDataAccessor().setAdid("ad-0001");
        // The key is built from the SHA-256 hash of "android/" plus the package name, followed by
        // the path for this advertising id. The stored s3key equal to it shows the adid-specific
        // config was chosen over the default one.
        String key = "ppsdk3-s3/" + HashUtil.INSTANCE.hashSha256("android/" + app.getPackageName())
                + "/remoteconfig/adid/ad-0001/remoteconfig.json.gz";
        PpsdkServer.putObject(key, "{\"stop\": true}");
        try {
            // The update runs once with the current time. The object is deleted in finally, so
            // other tests get the default config again.
            S3ResourceManager.Companion.runUpdate(app, ctx.getSharePreferenceAccessor(), ctx.getNetworkAccessor(),
                    ctx.getUserDataAccessor(), ctx.getAppSettingAccessor(), ctx.getRemoteConfigAccessor(),
                    ctx.getS3TokenAccessor(), ctx.getS3ResourceAccessor(), System.currentTimeMillis());
        } finally {
            PpsdkServer.deleteObject(key);
        }
        assertEquals(key, ctx.getRemoteConfigAccessor().getS3key());
        assertEquals(Boolean.TRUE, ctx.getRemoteConfigAccessor().getValue("stop", boolean.class, false));
        // the remote stop switch holds the SDK once the app has started it
        ctx.getAppSettingAccessor().setPpsdkStart(true);
        assertEquals(PP3CPPSdkState.REMOTE_STOP, ctx.getPpsdkStateAccessor().getPPSdkState());
    }

    @Test
    public void disclosureDialogShowsTheServersTextAndCallsBackWhenClosed() throws Exception {
        PPSDKManager.init(app);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<Boolean> closed = new AtomicReference<>(false);
        PPSDKManager.sharedManager(app).showUserInformationDisclosure(activity, PP3CUserInformationDisclosureType.Dialog,
                new HashMap<>(), () -> {
                    closed.set(true);
                    return Unit.INSTANCE;
                });
        AtomicReference<Intent> started = new AtomicReference<>();
        // compareAndSet keeps the first intent that getNextStartedActivity returns. Later polls
        // that return null cannot overwrite it.
        waitFor(() -> {
            started.compareAndSet(null, shadowOf(activity).getNextStartedActivity());
            return started.get() != null;
        });
        // The disclosure text comes from the server and travels to the dialog activity in this
        // serializable extra.
        DisclosureInfo info = (DisclosureInfo) started.get().getSerializableExtra("INTENT_KEY_DATA_ENTITY");
        assertEquals("User information sent by this app", info.title);

        // The dialog activity is built from the exact intent the SDK started, so it receives the
        // same DisclosureInfo.
        PP3CUserInformationDisclosureDialogActivity dialog =
                Robolectric.buildActivity(PP3CUserInformationDisclosureDialogActivity.class, started.get()).setup().get();
        // The assertions depend on this view layout. The content view's first child holds a column
        // whose second child shows the text and whose last child closes the dialog.
        ViewGroup content = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup column = (ViewGroup) content.getChildAt(0);
        assertEquals(info.content, ((TextView) column.getChildAt(1)).getText().toString());
        column.getChildAt(column.getChildCount() - 1).performClick();
        // One click both finishes the dialog and runs the callback passed to
        // showUserInformationDisclosure.
        assertTrue(dialog.isFinishing());
        assertTrue(closed.get());
    }
}
