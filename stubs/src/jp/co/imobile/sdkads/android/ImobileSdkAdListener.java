/*
 * Plain stand-in for the i-mobile ad SDK's listener, jp.co.imobile.sdkads.android.ImobileSdkAdListener.
 * The SDK is not served on Maven Central. The stand-in never fills, so only onFailed is called.
 */
package jp.co.imobile.sdkads.android;

public abstract class ImobileSdkAdListener {
    public void onAdCloseCompleted() {
    }

    public void onFailed() {
    }
}
