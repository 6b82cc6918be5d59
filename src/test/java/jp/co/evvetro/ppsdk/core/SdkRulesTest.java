package jp.co.evvetro.ppsdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.co.evvetro.ppsdk.core.access.AppSettingAccessor;
import jp.co.evvetro.ppsdk.core.access.RemoteConfigAccessor;
import jp.co.evvetro.ppsdk.core.access.SdkStateAccessor;
import jp.co.evvetro.ppsdk.core.access.SharedPreferenceAccessor;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState;
import jp.co.evvetro.ppsdk.core.jobs.taskmanager.TaskExecutionController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Rules the SDK's jobs rest on: its state, remote config values, the order of a job's tasks. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkRulesTest {

    @Test
    public void stateFollowsStartRemoteConfigTimeAndStopSwitch() {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferenceAccessor sp = new SharedPreferenceAccessor(app, PPSDKManagerTest.PREFS);
        AppSettingAccessor setting = new AppSettingAccessor(app, sp);
        RemoteConfigAccessor config = new RemoteConfigAccessor(app);
        SdkStateAccessor state = new SdkStateAccessor(sp, setting, config);

        assertEquals(PP3CPPSdkState.STOP, state.getPPSdkState());
        // started, and the server has no remote config (time 0): nothing to wait for
        setting.setPpsdkStart(true);
        assertEquals(PP3CPPSdkState.WORK, state.getPPSdkState());
        // the server announces a remote config not fetched yet
        setting.setRemoteconfigUpdateTime(1700000000000L);
        assertEquals(PP3CPPSdkState.LOADING, state.getPPSdkState());
        sp.putLong("remoteconfig_update_last_time", 1700000000000L);
        assertEquals(PP3CPPSdkState.WORK, state.getPPSdkState());
        config.updateRemoteConfig("k", 1L, "{\"stop\": true, \"log\": {\"send_log_interval\": \"60\"}}");
        assertEquals(PP3CPPSdkState.REMOTE_STOP, state.getPPSdkState());
        // values keep their JSON type: a string where an int is asked for gives the default
        assertEquals(Integer.valueOf(86400), config.getValue("log.send_log_interval", int.class, 86400));
        assertNull(config.getValue("log.missing.path", int.class, null));
        // a double saved as a whole number, as the stored config writes 1.0, still reads as a double
        config.updateRemoteConfig("k", 2L, "{\"rate\": 1}");
        assertEquals(Double.valueOf(1.0), config.getValue("rate", double.class, 0.5));
    }

    @Test
    public void aTaskWaitsForItsRegisteredPrerequisitesOnly() {
        TaskExecutionController controller = new TaskExecutionController();
        controller.addTask(task("userlog", "adid", "not-registered"));
        controller.addTask(task("adid"));
        controller.addTask(task("send", "not-registered"));
        controller.buildRunList(1001);

        List<String> order = new ArrayList<>();
        PP3CBaseTask next;
        while ((next = controller.getNextTask(null)) != null) {
            order.add(next.getMTaskId());
        }
        assertEquals(List.of("adid", "send"), order);
        controller.getNextTask("adid");
        assertEquals("userlog", controller.getNextTask(null).getMTaskId());
        assertNull(controller.getNextTask(null));
        assertEquals(controller.getRegisteredTaskCount(), controller.getExecutedTaskCount());

        // a job stopped before its prerequisite completed waits for it once only in the next run
        controller.buildRunList(1002);
        controller.stop();
        controller.buildRunList(1003);
        controller.getNextTask(null);
        controller.getNextTask("adid");
        assertEquals("send", controller.getNextTask(null).getMTaskId());
        assertEquals("userlog", controller.getNextTask(null).getMTaskId());
    }

    private static PP3CBaseTask task(String id, String... preTasks) {
        PP3CBaseTask task = new PP3CBaseTask(id) {
            @Override
            public int doTask(Context context) {
                return 1;
            }
        };
        task.getMPreTasks().addAll(List.of(preTasks));
        return task;
    }
}
