/*
 * Plain stand-in for GrowthPush's push receive handler, com.growthpush.handler.BaseReceiveHandler.
 * The SDK is not served on Maven Central. Opening a push brings up the app's launcher activity.
 */
package com.growthpush.handler;

import android.content.Context;
import android.content.Intent;

public abstract class BaseReceiveHandler {
    private final Callback callback;

    protected BaseReceiveHandler(Callback callback) {
        this.callback = callback;
    }

    public Callback getCallback() {
        return callback;
    }

    public static class Callback {
        public void onOpen(Context context, Intent intent) {
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launch != null) {
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launch);
            }
        }
    }
}
