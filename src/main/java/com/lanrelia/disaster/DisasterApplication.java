/*
 * Turns off ad initialization for this app by returning false from shouldInitializeAds.
 */
package com.lanrelia.disaster;

import com.lanrelia.geoobjectmap.MainApplication;

public class DisasterApplication extends MainApplication {

	@Override
	public boolean shouldInitializeAds() {
		return false;
	}
}
