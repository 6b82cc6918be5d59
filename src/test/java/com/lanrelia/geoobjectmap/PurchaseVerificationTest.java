/*
 * Saves a purchase record in the NotYet state, starts the local server, and runs a subscription
 * check while listening for the ad-free broadcast. The main looper is pumped for up to 200 rounds
 * of 50 ms. The test then compares three things: the one announcement, the record saved
 * afterwards, and the last purchase the server lists as refused. The purchase stays recorded but
 * is marked Invalid, so the option is announced as off.
 */
package com.lanrelia.geoobjectmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import localserver.LocalServer;
import localserver.PurchaseVerification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * A saved store purchase is verified again with the app server when the store cannot be asked; the
 * server refuses it, so the purchase is kept as invalid and the ad-free option stays off.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseVerificationTest {
    /**
     * Runs once after the class and stops the server that the test started.
     */
    @org.junit.AfterClass
    public static void stopServer() {
        LocalServer.stop();
    }

    @Test
    public void refusedPurchaseLeavesTheAdsOn() throws Exception {
        LocalServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // A purchase in the store's JSON format. The server must record this exact string as the
        // first element of its refused entry.
        String json = "{\"orderId\":\"GPA.0001\",\"packageName\":\"com.lanrelia.disaster\",\"productId\":\"disable_ads_subscription\","
                + "\"purchaseTime\":1700000000000,\"purchaseState\":0,\"purchaseToken\":\"token-1\",\"autoRenewing\":true,\"acknowledged\":false}";
        // The second argument is the signature string that goes with the JSON. The NotYet state
        // leaves the record still to be verified.
        BillingManager.savePurchase(app, new BillingManager.PurchaseRecord(json, "c2lnbmF0dXJl", BillingManager.VerificationState.NotYet));
        final List<Intent> announced = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced.add(intent);
            }
        }, new IntentFilter("disable_ads_option_state_announce"));

        BillingManager manager = new BillingManager(app);
        manager.checkSubscription();
        // The server round trip takes longer than the store-only check, so up to 200 rounds are
        // allowed, about ten seconds.
        for (int i = 0; i < 200 && announced.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        manager.destroy();

        assertEquals(1, announced.size());
        assertFalse(announced.get(0).getBooleanExtra("is_disable_ads_option_enabled", true));
        // The announcement carries the verification state as a serializable extra, so the enum
        // value can be compared directly.
        assertEquals(BillingManager.VerificationState.Invalid, announced.get(0).getSerializableExtra("verification_state_of_purchase_signature"));
        BillingManager.PurchaseRecord saved = BillingManager.loadSavedPurchase(app);
        // isPurchased stays true while isDisableAdsOptionEnabled is false: a purchase marked
        // Invalid does not turn the option on.
        assertTrue(saved.isPurchased());
        assertEquals(BillingManager.VerificationState.Invalid, saved.state);
        assertFalse(saved.isDisableAdsOptionEnabled());
        // Each entry of refused() is an array whose first element is the purchase JSON; the last
        // entry belongs to this test.
        assertEquals(json, PurchaseVerification.refused().get(PurchaseVerification.refused().size() - 1)[0]);
    }
}
