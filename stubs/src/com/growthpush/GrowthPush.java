/*
 * Plain stand-in for the GrowthPush push and event SDK, com.growthpush.GrowthPush.
 * The SDK is not served on Maven Central. Events are logged, not sent; the receive handler is kept.
 */
package com.growthpush;

import android.util.Log;

import com.growthpush.handler.BaseReceiveHandler;

public final class GrowthPush {
    private static final GrowthPush instance = new GrowthPush();

    private BaseReceiveHandler receiveHandler;

    private GrowthPush() {
    }

    public static GrowthPush getInstance() {
        return instance;
    }

    public void setReceiveHandler(BaseReceiveHandler receiveHandler) {
        this.receiveHandler = receiveHandler;
    }

    public void trackEvent(String name) {
        Log.d("GrowthPush", "event: " + name);
    }
}
