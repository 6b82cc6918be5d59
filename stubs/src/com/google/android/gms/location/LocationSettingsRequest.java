/*
 * Plain stand-in for Google Play services' location settings request
 * (com.google.android.gms.location.LocationSettingsRequest).
 */
package com.google.android.gms.location;

public final class LocationSettingsRequest {
    private LocationSettingsRequest() {
    }

    public static final class Builder {
        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
