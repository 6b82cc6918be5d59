/*
 * Plain stand-in for Google Play services' geofencing client (com.google.android.gms.location.GeofencingClient).
 * Google Play services is not here: registered geofences are checked against each location that
 * Android's LocationManager reports, and each enter or exit sends the registered PendingIntent
 * (read back by GeofencingEvent).
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {
    /** A registered geofence: its circle, the intent to send, and whether the last location was inside. */
    private static final class Entry {
        final Geofence.Circle fence;
        final PendingIntent intent;
        Boolean inside;

        Entry(Geofence.Circle fence, PendingIntent intent, Boolean inside) {
            this.fence = fence;
            this.intent = intent;
            this.inside = inside;
        }
    }

    /**
     * Registrations live only in this static map in process memory, so they vanish when the
     * process ends; Play services keeps them when the app process is restarted, though not across
     * a reboot.
     */
    private static final Map<String, Entry> entries = new LinkedHashMap<>();
    private static Context appContext;
    private static LocationListener listener;

    private final Context context;

    GeofencingClient(Context context) {
        this.context = context;
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent intent) {
        Location last = LocationServices.lastLocation(context);
        synchronized (entries) {
            for (Geofence geofence : request.geofences) {
                Geofence.Circle circle = (Geofence.Circle) geofence;
                // Without the initial enter trigger, a fence that starts with the device inside
                // reports nothing until the device leaves it.
                Boolean inside = request.initialTrigger == GeofencingRequest.INITIAL_TRIGGER_ENTER || last == null
                        ? null : contains(circle, last);
                // Any number of geofences is accepted here; Play services allows up to 100 per app
                // and fails the request beyond that.
                entries.put(circle.requestId, new Entry(circle, intent, inside));
            }
            try {
                listen(context);
            } catch (SecurityException e) {
                for (Geofence geofence : request.geofences) {
                    entries.remove(geofence.getRequestId());
                }
                return Tasks.forException(e);
            }
        }
        if (last != null) {
            check(last);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(List<String> requestIds) {
        synchronized (entries) {
            for (String id : requestIds) {
                entries.remove(id);
            }
            stopIfEmpty();
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(PendingIntent intent) {
        synchronized (entries) {
            Iterator<Entry> it = entries.values().iterator();
            while (it.hasNext()) {
                if (it.next().intent.equals(intent)) {
                    it.remove();
                }
            }
            stopIfEmpty();
        }
        return Tasks.forResult(null);
    }

    /** The registered geofence with this id, or one that knows only the id. */
    static Geofence find(final String requestId) {
        synchronized (entries) {
            Entry entry = entries.get(requestId);
            if (entry != null) {
                return entry.fence;
            }
        }
        return new Geofence() {
            @Override
            public String getRequestId() {
                return requestId;
            }
        };
    }

    private static void listen(Context context) {
        if (listener != null) {
            return;
        }
        appContext = context;
        LocationManager manager = LocationServices.manager(context);
        LocationListener l = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                check(location);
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
        for (String provider : LocationServices.providers(context)) {
            manager.requestLocationUpdates(provider, 0, 0, l, LocationServices.looper());
        }
        listener = l;
    }

    private static void stopIfEmpty() {
        if (entries.isEmpty() && listener != null) {
            LocationServices.manager(appContext).removeUpdates(listener);
            listener = null;
        }
    }

    private static boolean contains(Geofence.Circle fence, Location location) {
        float[] distance = new float[1];
        Location.distanceBetween(fence.latitude, fence.longitude, location.getLatitude(), location.getLongitude(), distance);
        return distance[0] <= fence.radius;
    }

    /** Sends one intent per PendingIntent and transition, naming the geofences that made it. */
    static void check(Location location) {
        Map<PendingIntent, ArrayList<String>> entered = new LinkedHashMap<>();
        Map<PendingIntent, ArrayList<String>> exited = new LinkedHashMap<>();
        Context context;
        synchronized (entries) {
            context = appContext;
            long now = SystemClock.elapsedRealtime();
            Iterator<Entry> it = entries.values().iterator();
            while (it.hasNext()) {
                Entry entry = it.next();
                if (entry.fence.expiresAt <= now) {
                    it.remove();
                    continue;
                }
                boolean inside = contains(entry.fence, location);
                if (entry.inside == null || entry.inside != inside) {
                    boolean first = entry.inside == null;
                    entry.inside = inside;
                    int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
                    // The first location after adding reports only an enter (the initial trigger).
                    if ((first && !inside) || (entry.fence.transitionTypes & transition) == 0) {
                        continue;
                    }
                    Map<PendingIntent, ArrayList<String>> target = inside ? entered : exited;
                    if (!target.containsKey(entry.intent)) {
                        target.put(entry.intent, new ArrayList<String>());
                    }
                    target.get(entry.intent).add(entry.fence.requestId);
                }
            }
            stopIfEmpty();
        }
        send(context, entered, Geofence.GEOFENCE_TRANSITION_ENTER, location);
        send(context, exited, Geofence.GEOFENCE_TRANSITION_EXIT, location);
    }

    private static void send(Context context, Map<PendingIntent, ArrayList<String>> targets, int transition, Location location) {
        for (Map.Entry<PendingIntent, ArrayList<String>> target : targets.entrySet()) {
            Intent fillIn = new Intent();
            fillIn.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
            fillIn.putStringArrayListExtra(GeofencingEvent.EXTRA_IDS, target.getValue());
            fillIn.putExtra(GeofencingEvent.EXTRA_LOCATION, location);
            try {
                target.getKey().send(context, 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                // the receiver is gone; its geofences stay until removed
            }
        }
    }
}
