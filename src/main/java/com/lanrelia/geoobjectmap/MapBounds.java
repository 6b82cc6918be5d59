/*
 * Mutable latitude/longitude box in degrees, loaded from a GoogleMap's visible region. A west edge
 * greater than the east edge marks a box that crosses the ±180° meridian.
 */
package com.lanrelia.geoobjectmap;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public class MapBounds {
	public double north;
	public double south;
	public double west;
	public double east;

	/**
	 * If the box does not cross but the camera's longitude lies outside west..east, the edges are
	 * swapped. That makes west > east, so the box then reads as crossing.
	 */
	private void fixWrapAround(GoogleMap map) {
		if (!crossesAntimeridian()) {
			double lng = map.getCameraPosition().target.longitude;
			if (!( lng >= west && lng <= east )) {
				double temp = west;
				west = east;
				east = temp;
			}
		}
	}

	public void clear() {
		this.north = 0;
		this.south = 0;
		this.west = 0;
		this.east = 0;
	}

	/**
	 * Uses strict comparisons, so shared edges count as not contained.
	 */
	public boolean contains(MapBounds otherBounds) {
		return	this.north > otherBounds.north &&
				this.south < otherBounds.south &&
				this.west < otherBounds.west &&
				this.east > otherBounds.east;
	}

	public boolean crossesAntimeridian() {
		return this.west > this.east;
	}

	public void loadFromMap(GoogleMap map) {
		VisibleRegion region = map.getProjection().getVisibleRegion();
		LatLngBounds latLngbounds = region.latLngBounds;
		this.north = latLngbounds.northeast.latitude;
		this.south = latLngbounds.southwest.latitude;
		this.west = latLngbounds.southwest.longitude;
		this.east = latLngbounds.northeast.longitude;
		fixWrapAround(map);
	}

	public void expandBy(GoogleMap map, double marginRatio) {
		loadFromMap(map);
		double vMargin = Math.abs(this.north - this.south) * marginRatio;
		// When the box crosses, east is treated as east + 360. For example, west 170 and east -170
		// give a width of 190 - 170 = 20, so a ratio of 0.1 yields west 168 and east -168. Results
		// are not clamped and can pass ±90 or ±180.
		double hMargin = ((crossesAntimeridian() ?
				(180 + Math.abs(-180-this.east)) :
				this.east
		) - this.west) * marginRatio;
		this.north += vMargin;
		this.south -= vMargin;
		this.west -= hMargin;
		this.east += hMargin;
	}
}
