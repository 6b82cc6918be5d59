package com.lanrelia.disaster;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

/**
 * What Android does for the app's process and Robolectric leaves out: the manifest's androidx.startup
 * provider initialises WorkManager, a fresh one, since each test is a new process to the app.
 */
final class AndroidHost {
    static void startWorkManager() throws Exception {
        for (String name : new String[] {"sDelegatedInstance", "sDefaultInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        WorkManager.initialize(RuntimeEnvironment.getApplication(), new Configuration.Builder().build());
    }
}
