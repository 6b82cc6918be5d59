/*
 * Plain stand-in for Google Play services' fused location client
 * (com.google.android.gms.location.FusedLocationProviderClient). Google Play services is not here:
 * requests are passed to every enabled provider of Android's LocationManager.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {
    private static final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        final LocationManager manager = LocationServices.manager(context);
        final Handler handler = new Handler(looper != null ? looper : Looper.myLooper());
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }

            @Override
            public void onProviderEnabled(String provider) {
                callback.onLocationAvailability(new LocationAvailability(true));
            }

            @Override
            public void onProviderDisabled(String provider) {
                callback.onLocationAvailability(new LocationAvailability(!LocationServices.providers(context).isEmpty()));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };
        List<String> providers = LocationServices.providers(context);
        try {
            for (String provider : providers) {
                // Only the interval and smallest displacement reach LocationManager; the fastest
                // interval and priority are unused here, while Play services uses them to throttle
                // delivery and pick accuracy.
                manager.requestLocationUpdates(provider, request.getInterval(), request.getSmallestDisplacement(), listener, handler.getLooper());
            }
        } catch (SecurityException e) {
            manager.removeUpdates(listener);
            return Tasks.forException(e);
        }
        synchronized (listeners) {
            listeners.put(callback, listener);
        }
        final boolean available = !providers.isEmpty();
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onLocationAvailability(new LocationAvailability(available));
            }
        });
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener;
        synchronized (listeners) {
            listener = listeners.remove(callback);
        }
        if (listener != null) {
            LocationServices.manager(context).removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }

    /** The intent is sent with the location under LocationManager.KEY_LOCATION_CHANGED (see LocationResult). */
    public Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent intent) {
        LocationManager manager = LocationServices.manager(context);
        try {
            for (String provider : LocationServices.providers(context)) {
                manager.requestLocationUpdates(provider, request.getInterval(), request.getSmallestDisplacement(), intent);
            }
        } catch (SecurityException e) {
            manager.removeUpdates(intent);
            return Tasks.forException(e);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(PendingIntent intent) {
        LocationServices.manager(context).removeUpdates(intent);
        return Tasks.forResult(null);
    }

    /** The newest known location, or else the next one that any enabled provider reports. */
    public Task<Location> getCurrentLocation(int priority, CancellationToken token) {
        // A last known fix is returned whatever its age, and priority and token are ignored; Play
        // services returns only a recent cached fix, honours the priority and cancels the task
        // with the token.
        Location last = LocationServices.lastLocation(context);
        if (last != null) {
            return Tasks.forResult(last);
        }
        final TaskCompletionSource<Location> source = new TaskCompletionSource<>();
        final LocationManager manager = LocationServices.manager(context);
        List<String> providers = LocationServices.providers(context);
        if (providers.isEmpty()) {
            return Tasks.forResult(null);
        }
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                manager.removeUpdates(this);
                source.trySetResult(location);
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };
        try {
            for (String provider : providers) {
                // No timeout is set, so the task stays pending until a provider reports; Play
                // services can complete it with null when no location is found.
                manager.requestLocationUpdates(provider, 0, 0, listener, LocationServices.looper());
            }
        } catch (SecurityException e) {
            manager.removeUpdates(listener);
            return Tasks.forException(e);
        }
        return source.getTask();
    }
}
