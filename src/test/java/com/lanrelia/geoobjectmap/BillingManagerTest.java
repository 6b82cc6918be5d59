/*
 * Registers a receiver for the local ad-free state broadcast and asks a BillingManager to check
 * the subscription. It then pumps the main looper until an announcement arrives, for at most 100
 * rounds of 50 ms, about five seconds. The test expects exactly one announcement with the option
 * off, and a saved purchase record that reads as not purchased.
 */
package com.lanrelia.geoobjectmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** With no store on the device, the subscription check announces the ad-free option as not active. */
@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    @Test
    public void checkSubscriptionAnswersUnpaid() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final List<Intent> announced = new ArrayList<>();
        // The receiver is registered before the check starts, so the announcement cannot be
        // missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced.add(intent);
            }
        }, new IntentFilter("disable_ads_option_state_announce"));

        BillingManager manager = new BillingManager(app);
        manager.checkSubscription();
        // The check ends asynchronously, and idling the main looper runs the callbacks it posted;
        // the loop stops as soon as one intent has arrived.
        for (int i = 0; i < 100 && announced.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        manager.destroy();

        assertEquals(1, announced.size());
        // The default of true makes a missing extra fail the assertion.
        assertFalse(announced.get(0).getBooleanExtra("is_disable_ads_option_enabled", true));
        assertFalse(BillingManager.loadSavedPurchase(app).isPurchased());
    }
}
