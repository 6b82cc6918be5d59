/*
 * Plain stand-in for Google Play services' location settings client
 * (com.google.android.gms.location.SettingsClient). It reads the device's settings from Android:
 * LocationManager's GPS and network providers, and the Bluetooth adapter for BLE.
 */
package com.google.android.gms.location;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {
    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    /**
     * The request is ignored and the task always succeeds with the current flags, unlike the
     * public client, which fails the task with an ApiException when the settings fall short.
     */
    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager manager = LocationServices.manager(context);
        boolean gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean ble = false;
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            BluetoothManager bluetooth = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = bluetooth == null ? null : bluetooth.getAdapter();
            try {
                ble = adapter != null && adapter.isEnabled();
            } catch (SecurityException e) {
                ble = false;
            }
        }
        return Tasks.forResult(new LocationSettingsResponse(new LocationSettingsStates(gps, network, ble)));
    }
}
