/* Stand-in for Google Maps (com.google.android.gms.maps.CameraUpdateFactory): needs Google Play services.
 * Bounds are fitted in Web Mercator against the size of the map's view. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate(map -> position);
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(map -> new CameraPosition(latLng, zoom, 0, 0));
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(map -> {
            double west = GoogleMap.x(bounds.southwest.longitude);
            double east = GoogleMap.x(bounds.northeast.longitude);
            if (east < west) {
                east += 1;
            }
            double north = GoogleMap.y(bounds.northeast.latitude);
            double south = GoogleMap.y(bounds.southwest.latitude);
            // A view not yet laid out is sized from the display here, whereas the public factory's
            // bounds update fails before the map has had its layout.
            double width = Math.max(1, map.widthDp() - 2 * padding / map.density());
            double height = Math.max(1, map.heightDp() - 2 * padding / map.density());
            // world size 256 * 2^zoom dp; the larger of the two spans decides the zoom
            double zoomX = east > west ? log2(width / (256 * (east - west))) : GoogleMap.MAX_ZOOM;
            double zoomY = south > north ? log2(height / (256 * (south - north))) : GoogleMap.MAX_ZOOM;
            float zoom = (float) Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, Math.min(zoomX, zoomY)));
            LatLng center = new LatLng(GoogleMap.latitude((north + south) / 2), GoogleMap.longitude((west + east) / 2));
            return new CameraPosition(center, zoom, 0, 0);
        });
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }
}
