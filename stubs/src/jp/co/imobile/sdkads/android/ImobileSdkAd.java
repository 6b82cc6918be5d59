/*
 * Plain stand-in for the i-mobile ad SDK, jp.co.imobile.sdkads.android.ImobileSdkAd.
 * The SDK is not served on Maven Central. Spots are registered and started, but ads never fill:
 * showing a spot calls its listener's onFailed and leaves the container empty.
 */
package jp.co.imobile.sdkads.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class ImobileSdkAd {
    private static final Map<String, String[]> spots = new HashMap<>();
    private static final Set<String> started = new HashSet<>();
    private static final Map<String, ImobileSdkAdListener> listeners = new HashMap<>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ImobileSdkAd() {
    }

    public static synchronized void registerSpotInline(Activity activity, String publisherId, String mediaId, String spotId) {
        spots.put(spotId, new String[]{publisherId, mediaId});
    }

    public static synchronized void start(String spotId) {
        if (spots.containsKey(spotId)) {
            started.add(spotId);
        }
    }

    public static synchronized void setImobileSdkAdListener(String spotId, ImobileSdkAdListener listener) {
        listeners.put(spotId, listener);
    }

    /** Interstitial: there is never an ad to show. */
    public static void showAd(Activity activity, String spotId) {
        fail(spotId);
    }

    /** Inline: there is never an ad to put into the container. */
    public static void showAd(Activity activity, String spotId, ViewGroup container) {
        fail(spotId);
    }

    private static void fail(String spotId) {
        final ImobileSdkAdListener listener;
        synchronized (ImobileSdkAd.class) {
            listener = listeners.get(spotId);
        }
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFailed();
                }
            });
        }
    }
}
