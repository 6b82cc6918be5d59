/*
 * Stand-in for Google Play services location (com.google.android.gms.location.LocationServices):
 * the device's location settings, read from Android's LocationManager. Only the members the SDK
 * calls.
 */
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }
}
