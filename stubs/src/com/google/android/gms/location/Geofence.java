/*
 * Plain stand-in for Google Play services' geofence (com.google.android.gms.location.Geofence):
 * a circle with a request id, the transitions it reports and an expiry.
 */
package com.google.android.gms.location;

import android.os.SystemClock;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    /**
     * Only enter and exit exist here; Play services also defines GEOFENCE_TRANSITION_DWELL (4)
     * with a loitering delay, which this stub neither declares nor reports.
     */
    int GEOFENCE_TRANSITION_EXIT = 2;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    final class Builder {
        private String requestId;
        private int transitionTypes;
        private double latitude;
        private double longitude;
        private float radius;
        private long expirationDuration = NEVER_EXPIRE;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            this.expirationDuration = durationMillis;
            return this;
        }

        public Geofence build() {
            if (requestId == null || radius <= 0 || transitionTypes == 0) {
                throw new IllegalArgumentException("request id, radius and transition types must be set");
            }
            long expiresAt = expirationDuration < 0 ? Long.MAX_VALUE : SystemClock.elapsedRealtime() + expirationDuration;
            return new Circle(requestId, transitionTypes, latitude, longitude, radius, expiresAt);
        }
    }

    /** The geofence that Builder makes. */
    final class Circle implements Geofence {
        final String requestId;
        final int transitionTypes;
        final double latitude;
        final double longitude;
        final float radius;
        final long expiresAt;

        Circle(String requestId, int transitionTypes, double latitude, double longitude, float radius, long expiresAt) {
            this.requestId = requestId;
            this.transitionTypes = transitionTypes;
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            this.expiresAt = expiresAt;
        }

        @Override
        public String getRequestId() {
            return requestId;
        }

        @Override
        public String toString() {
            return "Geofence[" + requestId + " " + latitude + "," + longitude + " r=" + radius + "]";
        }
    }
}
