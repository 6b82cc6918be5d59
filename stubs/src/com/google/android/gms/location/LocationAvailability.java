/*
 * Plain stand-in for Google Play services' location availability
 * (com.google.android.gms.location.LocationAvailability): whether any LocationManager provider is enabled.
 */
package com.google.android.gms.location;

public final class LocationAvailability {
    private final boolean available;

    LocationAvailability(boolean available) {
        this.available = available;
    }

    public boolean isLocationAvailable() {
        return available;
    }
}
