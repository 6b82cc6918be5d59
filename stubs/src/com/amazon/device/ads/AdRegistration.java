/*
 * Plain stand-in for Amazon Publisher Services (APS) registration, com.amazon.device.ads.AdRegistration.
 * The SDK is not served on Maven Central. It keeps what the app registers; no bids are ever made.
 */
package com.amazon.device.ads;

import android.content.Context;

public final class AdRegistration {
    private static AdRegistration instance;

    private final String appKey;
    private final Context context;
    private static String[] mraidVersions = new String[0];
    private static MRAIDPolicy mraidPolicy;
    private static boolean geoLocation;

    private AdRegistration(String appKey, Context context) {
        this.appKey = appKey;
        this.context = context.getApplicationContext();
    }

    public static synchronized AdRegistration getInstance(String appKey, Context context) {
        if (instance == null || !instance.appKey.equals(appKey)) {
            instance = new AdRegistration(appKey, context);
        }
        return instance;
    }

    public static void setMRAIDSupportedVersions(String[] versions) {
        mraidVersions = versions.clone();
    }

    public static void setMRAIDPolicy(MRAIDPolicy policy) {
        mraidPolicy = policy;
    }

    public static void useGeoLocation(boolean use) {
        geoLocation = use;
    }
}
