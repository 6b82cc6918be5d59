/*
 * Plain stand-in for Google Play services' geofencing event (com.google.android.gms.location.GeofencingEvent):
 * reads what GeofencingClient puts into the intent that it sends.
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingEvent {
    static final String EXTRA_TRANSITION = "com.google.android.gms.location.GEOFENCE_TRANSITION";
    static final String EXTRA_IDS = "com.google.android.gms.location.GEOFENCE_IDS";
    static final String EXTRA_LOCATION = "com.google.android.gms.location.GEOFENCE_LOCATION";
    static final String EXTRA_ERROR = "com.google.android.gms.location.GEOFENCE_ERROR";

    private final int transition;
    private final List<Geofence> geofences;
    private final Location location;
    private final int errorCode;

    private GeofencingEvent(int transition, List<Geofence> geofences, Location location, int errorCode) {
        this.transition = transition;
        this.geofences = geofences;
        this.location = location;
        this.errorCode = errorCode;
    }

    /** Null when the intent is not one that GeofencingClient sent. */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null || !(intent.hasExtra(EXTRA_TRANSITION) || intent.hasExtra(EXTRA_ERROR))) {
            return null;
        }
        List<Geofence> geofences = new ArrayList<>();
        ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_IDS);
        if (ids != null) {
            for (String id : ids) {
                geofences.add(GeofencingClient.find(id));
            }
        }
        return new GeofencingEvent(intent.getIntExtra(EXTRA_TRANSITION, -1), geofences,
                (Location) intent.getParcelableExtra(EXTRA_LOCATION), intent.getIntExtra(EXTRA_ERROR, -1));
    }

    public boolean hasError() {
        // GeofencingClient never writes the error extra, so its intents never report an error;
        // Play services sends an error event, such as GEOFENCE_NOT_AVAILABLE, when location is
        // turned off.
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return geofences;
    }

    public Location getTriggeringLocation() {
        return location;
    }
}
