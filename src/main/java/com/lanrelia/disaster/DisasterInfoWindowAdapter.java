/*
 * Fills a map marker's info window with a disaster record's rating, genre label and person name,
 * on top of the view the base adapter builds for that marker.
 */
package com.lanrelia.disaster;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.lanrelia.geoobjectmap.GeoObject;
import com.lanrelia.geoobjectmap.GeoObjectInfoWindowAdapter;

public class DisasterInfoWindowAdapter extends GeoObjectInfoWindowAdapter {
	public DisasterInfoWindowAdapter(final Context context, final GeoObjectFinder finder) {
		super(context, finder);
	}

	@Override
	public View getInfoWindow(final Marker marker) {
		final View view = super.getInfoWindow(marker);
		final GeoObject object = geoObjectFinder.findGeoObject(marker);
		final TextView ratingTextView = (TextView)view.findViewById(R.id.view_infoWindow_text_reputationAvg);
		final TextView genreTextView = (TextView)view.findViewById(R.id.view_infoWindow_text_genre);
		final TextView personNameTextView = (TextView)view.findViewById(R.id.view_infoWindow_text_personName);
		final TableRow personNameRow = (TableRow)view.findViewById(R.id.view_infoWindow_tableRow_personName);
		// When the finder maps the marker to no geo object, every field shows dashes and the
		// person row is hidden.
		if (object == null) {
			ratingTextView.setText("---");
			genreTextView.setText("---");
			personNameTextView.setText("---");
			personNameRow.setVisibility(View.GONE);
		} else {
			final DisasterGeoObject geoObject = (DisasterGeoObject)object;
			showValue(ratingTextView, geoObject);
			// The genre number indexes the posting genre array directly, so a negative or
			// too-large genre throws, the empty catch swallows it, and the label stays "???".
			String[] genres = context.getResources().getStringArray(R.array.disaster_genre_array_for_posting);
			String genre = "???";
			try {
				genre = genres[geoObject.genre];
			} catch (Exception e) {}
			genreTextView.setText(genre);
			// Only genres 1 to 3 show the person name row
			boolean isPerson;
			switch (geoObject.genre) {
				case 1:
				case 2:
				case 3:
					isPerson = true;
					break;
				default:
					isPerson = false;
			}
			personNameRow.setVisibility(isPerson? View.VISIBLE: View.GONE);
			// The name text is set even when the row is hidden, so a later visible row never keeps
			// an earlier marker's name.
			if (! TextUtils.isEmpty(geoObject.personName)) {
				personNameTextView.setText(geoObject.personName);
			} else {
				personNameTextView.setText("---");
			}
		}
		return view;
	}
}
