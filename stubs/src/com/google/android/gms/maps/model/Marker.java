/* Stand-in for Google Maps (com.google.android.gms.maps.model.Marker): needs Google Play services.
 * A marker of the stand-in GoogleMap; its info window is the view the map's InfoWindowAdapter gives. */
package com.google.android.gms.maps.model;

public final class Marker {
    /** The map side a marker talks to (implemented by the stand-in GoogleMap). */
    public interface Host {
        void removeMarker(Marker marker);

        void showInfoWindow(Marker marker);

        boolean isInfoWindowShown(Marker marker);
    }

    private final Host host;
    private final String id;
    private final MarkerOptions options;

    public Marker(Host host, String id, MarkerOptions options) {
        this.host = host;
        this.id = id;
        this.options = options;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }

    public void remove() {
        host.removeMarker(this);
    }

    public void showInfoWindow() {
        host.showInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return host.isInfoWindowShown(this);
    }
}
