/*
 * VerifyTask posts this to the main handler so that the checked record is saved and announced on
 * the main thread.
 */
package com.lanrelia.geoobjectmap;

import android.content.Context;

class VerifyCallback implements Runnable {

    final VerifyTask verifyTask;
    final Context context;

    VerifyCallback(VerifyTask verifyTask_, Context context_) {
        verifyTask = verifyTask_;
        context = context_;
    }

    @Override
    public void run() {
        verifyTask.billingManager.applyPurchase(context, verifyTask.record);
    }
}
