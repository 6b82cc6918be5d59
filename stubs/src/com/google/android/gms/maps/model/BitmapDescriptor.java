/* Stand-in for Google Maps (com.google.android.gms.maps.model.BitmapDescriptor): needs Google Play services.
 * Keeps the drawable resource id of the marker image. */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
