/*
 * Checks runtime permissions through ContextCompat. PERMISSIONS lists the location and
 * storage-write permissions, and the helpers report whether all of them, both location
 * permissions, or both storage permissions are granted.
 */
package com.lanrelia.geoobjectmap;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class Permissions {

    public static final String[] PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Returns false as soon as one listed permission is not granted. It returns true for an empty
     * list.
     */
    public static boolean hasAllPermissions(Context context) {
        boolean result = true;
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                result = false;
                break;
            }
        }
        return result;
    }

    public static boolean hasLocationPermissions(Context context) {
        boolean permissionForCoarseLocation = (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        boolean permissionForFineLocation = (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        return permissionForCoarseLocation && permissionForFineLocation;
    }

    /**
     * READ_EXTERNAL_STORAGE is checked here as well, although PERMISSIONS does not list it, so
     * hasAllPermissions does not cover it.
     */
    public static boolean hasStoragePermissions(Context context) {
        boolean permissionForWriteExternalStorage = (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        boolean permissionForReadExternalStorage  = (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        return permissionForWriteExternalStorage && permissionForReadExternalStorage;
    }

}
