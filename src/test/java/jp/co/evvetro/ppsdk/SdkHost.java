package jp.co.evvetro.ppsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import jp.co.evvetro.ppsdk.core.PPSDKManager;
import jp.co.evvetro.ppsdk.core.control.PP3CSDKController;
import jp.co.evvetro.ppsdk.core.jobs.taskmanager.PP3CJobWorkerJobWorker;
import jp.co.evvetro.ppsdk.core.s3update.S3ResourceManager;
import kotlin.Unit;
import localserver.LocalServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** What the SDK's tests stand on: a fresh app process on a device with a network, and the local servers. */
public final class SdkHost {
    public interface Condition {
        boolean holds() throws Exception;
    }

    /** WorkManager's own task queue, held until the test opens it. */
    public static final class GatedExecutor implements Executor {
        private final Executor serial = Executors.newSingleThreadExecutor();
        private final List<Runnable> held = new ArrayList<>();
        private boolean open;

        @Override
        public synchronized void execute(Runnable task) {
            if (open) {
                serial.execute(task);
            } else {
                held.add(task);
            }
        }

        public synchronized void open() {
            open = true;
            held.forEach(serial::execute);
            held.clear();
        }
    }

    /**
     * Starts the local servers and resets the SDK's process-wide singletons (each test has a new
     * application), gives the device a validated internet connection, which WorkManager's network
     * constraint asks for, and makes a fresh WorkManager running its tasks on the given executor:
     * on a device the manifest's androidx.startup provider does this; Robolectric does not install it.
     */
    public static Application freshProcess(Executor workManagerTasks) throws Exception {
        LocalServer.start();
        setStatic(PP3CSDKController.class, "instance", null);
        setStatic(S3ResourceManager.class, "sdkActive", false);
        setStatic(PP3CJobWorkerJobWorker.class, "doWorkTimeOnline", 0L);
        setStatic(PP3CJobWorkerJobWorker.class, "doWorkTimeOffline", 0L);
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
        setStatic(WorkManagerImpl.class, "sDelegatedInstance", null);
        setStatic(WorkManagerImpl.class, "sDefaultInstance", null);
        WorkManager.initialize(app, new Configuration.Builder().setDefaultProcessName(Application.getProcessName())
                .setTaskExecutor(workManagerTasks).build());
        return app;
    }

    /** The service start as an app calls it, without the location permission dialog; its result code. */
    public static String start(PPSDKManager manager) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HashMap<String, String> option = new HashMap<>();
        option.put("isRequestLocationPermit", "false");
        AtomicReference<String> result = new AtomicReference<>();
        manager.serviceStart(activity, option, (resultCode, message) -> {
            result.set(resultCode);
            return Unit.INSTANCE;
        });
        waitFor(() -> result.get() != null);
        return result.get();
    }

    /** Waits up to 20 s, running the main looper's posted work meanwhile. */
    public static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    public static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
