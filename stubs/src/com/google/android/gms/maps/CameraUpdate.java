/* Stand-in for Google Maps (com.google.android.gms.maps.CameraUpdate): needs Google Play services.
 * A camera change, worked out against the map it is applied to. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Move {
        CameraPosition apply(GoogleMap map);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
