/*
 * Verifies one purchase on the verification thread. It first takes the saved state when the saved
 * copy has the same JSON and signature, and applies an already Valid record at once. Otherwise it
 * posts the JSON and signature to the app's server and parses the XML reply, and any failure
 * leaves the record NotYet. Unless the thread was interrupted, the result returns to the main
 * thread through a VerifyCallback.
 */
package com.lanrelia.geoobjectmap;

import android.content.Context;
import android.os.Handler;

import com.android.billingclient.api.BillingClient;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;

class VerifyTask implements Runnable {
    final BillingManager billingManager;
    final BillingManager.PurchaseRecord record;

    VerifyTask(BillingManager billingManager_, BillingManager.PurchaseRecord record_) {
        billingManager = billingManager_;
        record = record_;
    }

    @Override
    public void run() {
        Context context_ = billingManager.context;
        BillingClient billingClient_ = billingManager.billingClient;
        Handler mainHandler_ = billingManager.mainHandler;
        // The manager has been destroyed, so there is nothing to do.
        if (billingClient_ == null || context_ == null || mainHandler_ == null)
            return;

        BillingManager.PurchaseRecord existingRecord = BillingManager.loadSavedPurchase(context_);
        if(record.matchesPurchase(existingRecord)) {
            record.state = existingRecord.state;
        }

        // Already verified: apply directly without asking the server again
        if (record.state == BillingManager.VerificationState.Valid) {
            // This applyPurchase runs on the worker thread, not the main thread.
            billingManager.applyPurchase(context_, record);
            return;
        }

        InputStream stream = null;
        HttpURLConnection connection = null;
        try {
            if (Thread.interrupted())  // Throw InterruptedException, internal use only.
                throw new InterruptedException();
            HashMap<String, String> param = new HashMap<String, String>();
            param.put("cmd", "android_verify_in_app_billing_purchase");
            param.put("android_in_app_billing_purchase_json", record.purchaseJson);
            param.put("android_in_app_billing_signature_in_base64", record.signature);
            String url = ServerUrls.getPhpBaseUrl(context_);

            connection = new MultipartPoster().post(url, param);
            stream = connection.getInputStream();
            if (Thread.interrupted())  // Throw InterruptedException, internal use only.
                throw new InterruptedException();

            // Parse result
            record.state = billingManager.parseVerification(stream);
        } catch (Exception ex) {
            // After a network or parse failure the state becomes NotYet, so a later check asks the
            // server again.
            record.state = BillingManager.VerificationState.NotYet;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ex2) {
                }
            }
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception ignore) {
                }
            }
            // Don't utilize this interrupted Thread.
            if (!Thread.interrupted() && mainHandler_ != null) {
                mainHandler_.post(new VerifyCallback(this, context_));
            }
        }
    }
}
