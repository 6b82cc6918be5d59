package com.lanrelia.disaster;

import com.lanrelia.geoobjectmap.MarkerPinDescriptionDialogFragment;

/**
 * The pins of the disaster map: a spot, and a spot found by the keyword search.
 */
public class DisasterMarkerPinDescriptionDialogFragment extends MarkerPinDescriptionDialogFragment {
	@Override
	protected String getPinTypeKey() {
		return "disaster";
	}

	@Override
	protected PinItem[] getPinItems() {
		return new PinItem[] {
				pinItem(R.drawable.pin_geo_object, R.string.marker_pin_description_of_spot),
				pinItem(R.drawable.pin_disaster_keyword, R.string.marker_pin_description_of_keyword_search_result),
		};
	}

	private PinItem pinItem(int imageResId, int descriptionResId) {
		PinItem item = new PinItem();
		item.imageResId = imageResId;
		item.description = getString(descriptionResId);
		return item;
	}
}
