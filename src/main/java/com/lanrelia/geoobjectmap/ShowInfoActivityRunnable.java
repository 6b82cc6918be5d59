/*
 * Opens the info activity for the found object after the delay, but only if the map activity's map
 * is still non-null at that moment.
 */
package com.lanrelia.geoobjectmap;

class ShowInfoActivityRunnable implements Runnable {

    GeoObjectFoundRunnable foundRunnable;

    ShowInfoActivityRunnable(GeoObjectFoundRunnable foundRunnable) {
        this.foundRunnable = foundRunnable;
    }

    @Override
    public void run() {
        if (foundRunnable.downloadRunnable.activity.map != null) {
            foundRunnable.downloadRunnable.activity.showInfoActivity(foundRunnable.geoObject);
        }
    }
}
