/*
 * Plain stand-in for Google Play services location (com.google.android.gms.location.LocationServices).
 * The fused provider needs Google Play services on the device, which is not here: these clients take
 * their locations from Android's LocationManager, so a test or run sets them there.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocationServices {
    private static HandlerThread thread;

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context.getApplicationContext());
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context.getApplicationContext());
    }

    public static GeofencingClient getGeofencingClient(Context context) {
        return new GeofencingClient(context.getApplicationContext());
    }

    /** The looper on which the clients listen when their caller gives none. */
    static synchronized Looper looper() {
        if (thread == null) {
            thread = new HandlerThread("location-services");
            thread.start();
        }
        return thread.getLooper();
    }

    static LocationManager manager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The enabled providers; the passive one is left out, as it only passes on the others' locations. */
    static List<String> providers(Context context) {
        List<String> providers = new ArrayList<>(manager(context).getProviders(true));
        providers.remove(LocationManager.PASSIVE_PROVIDER);
        return providers;
    }

    /** The newest last known location of the enabled providers, or null. */
    static Location lastLocation(Context context) {
        LocationManager manager = manager(context);
        Location best = null;
        for (String provider : providers(context)) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException e) {
                // no permission: this provider gives nothing
            }
        }
        return best;
    }
}
