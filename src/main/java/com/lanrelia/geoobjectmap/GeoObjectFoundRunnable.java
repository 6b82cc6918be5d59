/*
 * Runs on the UI thread with the downloaded object, and a null object gets the not-found toast.
 * Otherwise it records the object's name as last opened, clears curObjectArea, closes the side
 * drawer if it is open and animates the camera to the object. When showInfo is set, a
 * ShowInfoActivityRunnable is posted to the main looper 800 ms later, before the 1000 ms animation
 * ends.
 */
package com.lanrelia.geoobjectmap;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;

class GeoObjectFoundRunnable implements Runnable {

    GeoObjectDownloadRunnable downloadRunnable;
    GeoObject geoObject;

    GeoObjectFoundRunnable(GeoObjectDownloadRunnable downloadRunnable, GeoObject geoObject) {
        this.downloadRunnable = downloadRunnable;
        this.geoObject = geoObject;
    }

    @Override
    public void run() {
        if (geoObject == null) {
            downloadRunnable.activity.uiToast.showResourceMessage(StringResources.that_geo_object_not_found, Toast.LENGTH_SHORT);
        } else {
            // Zoom 19 with tilt 0 and bearing 0 gives a close, flat, north-up view of the object's
            // position.
            CameraUpdate cu = CameraUpdateFactory.newCameraPosition(new CameraPosition(geoObject.position, 19.0f, 0, 0));
            downloadRunnable.activity.coordinateIdOfLastOpened = geoObject.name;
            downloadRunnable.activity.curObjectArea.clear();
            if (downloadRunnable.activity.drawerLayout.isDrawerOpen(downloadRunnable.activity.subMenuGravity))
                downloadRunnable.activity.drawerLayout.closeDrawer(downloadRunnable.activity.subMenuGravity);
            // With no map yet, the camera move is skipped, but the name and area updates above
            // still take effect.
            if (downloadRunnable.activity.map != null) {
                downloadRunnable.activity.map.animateCamera(cu, 1000, null);
            }
            if (downloadRunnable.showInfo)
                new Handler(Looper.getMainLooper()).postDelayed(new ShowInfoActivityRunnable(this), 800);
        }
    }
}
