/*
 * Plain stand-in for GrowthPush's default push receive handler, com.growthpush.handler.DefaultReceiveHandler.
 * The SDK is not served on Maven Central.
 */
package com.growthpush.handler;

public class DefaultReceiveHandler extends BaseReceiveHandler {
    public DefaultReceiveHandler(Callback callback) {
        super(callback);
    }
}
