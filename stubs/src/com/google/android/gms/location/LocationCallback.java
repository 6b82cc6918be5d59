/*
 * Plain stand-in for Google Play services' location callback (com.google.android.gms.location.LocationCallback).
 */
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }

    public void onLocationAvailability(LocationAvailability availability) {
    }
}
