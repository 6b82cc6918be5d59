/*
 * Carries a list of GeoObject items in a public field, holding the caller's list reference rather
 * than a copy.
 */
package com.lanrelia.geoobjectmap;

import java.util.List;

public class ItemListHolder {
	public List<GeoObject> items;

	public ItemListHolder(MapBounds mapBounds, List<GeoObject> items) {
		this.items = items;
	}
}
