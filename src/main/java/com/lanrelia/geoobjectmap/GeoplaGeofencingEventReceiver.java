/*
 * A broadcast receiver whose onReceive does nothing, so every intent delivered to it is ignored.
 */
package com.lanrelia.geoobjectmap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GeoplaGeofencingEventReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
	}
}
