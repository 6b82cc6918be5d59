/*
 * Base dialog that explains a set of map marker pins: subclasses supply a pin-type key and the pin
 * items, and onCreateDialog inflates a list whose header holds the top text and whose rows are
 * drawn by PinItemAdapter. When the dialog resumes, it records in the private "map" preferences,
 * under a key built from the pin-type key, that this description has been shown, and
 * isDescriptionShown reads that flag back.
 */
package com.lanrelia.geoobjectmap;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.io.Serializable;

public abstract class MarkerPinDescriptionDialogFragment extends DialogFragment {
	public static class PinItem implements Serializable {
		public int imageResId;
		public String description;
	}
	/**
	 * Each subclass gets its own flag; for example, pin-type key "x" gives
	 * "is_marker_pins_description_dialog_shown_x".
	 */
	public String getPreferenceKey() {
		return "is_marker_pins_description_dialog_shown_" + getPinTypeKey();
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(LayoutResources.fragment_about_marker_pin_dialog, null, false);
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);
		final PinItem[] pinItems = getPinItems();
		final ListView listView = (ListView) view.findViewById(IdResources.AboutMarkerPinDialogFragment_ListView);
		listView.setAdapter(new PinItemAdapter(getContext(), pinItems));
		final View listHeaderView = inflater.inflate(LayoutResources.view_list_header_about_marker_pin, null, false);
		listView.addHeaderView(listHeaderView);
		TextView textView = (TextView) listHeaderView.findViewById(IdResources.view_listHeaderAboutMarkerPin_TextView_topDescription);
		final String topText = getTopText();
		textView.setText(topText);
		builder.setPositiveButton(StringResources.close, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// dismissAllowingStateLoss lets the close go through even after the host's state
				// has been saved.
				dismissAllowingStateLoss();
			}
		});
		return builder.create();
	}
	@Override
	public void onResume() {
		super.onResume();
		final Context context = getContext();
		// Once detached there is no context, so the flag cannot be written.
		if (context == null)
			return;
		// Writes only while the flag is still false, which avoids a commit on every resume.
		if (!isDescriptionShown(context)) {
			setDescriptionShown(context, true);
		}
	}

	public boolean isDescriptionShown(Context context) {
		final SharedPreferences sp = context.getSharedPreferences("map", Context.MODE_PRIVATE);
		final String key = getPreferenceKey();
		final boolean isShown = sp.getBoolean(key, false);
		return isShown;
	}
	public boolean setDescriptionShown(Context context, boolean isShown) {
		final SharedPreferences sp = context.getSharedPreferences("map", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = sp.edit();
		final String key = getPreferenceKey();
		editor.putBoolean(key, isShown);
		// commit writes synchronously and returns whether the write succeeded.
		return editor.commit();
	}

	protected abstract String getPinTypeKey();
	protected abstract PinItem[] getPinItems();
	/**
	 * Subclasses may override this to replace the default header text.
	 */
	protected String getTopText() {
		return getString(StringResources.marker_pin_description_dialog_top_text);
	}

	/**
	 * Passes 0 as the resource id because getView inflates its own row layout instead of relying
	 * on ArrayAdapter's default view.
	 */
	protected static class PinItemAdapter extends ArrayAdapter<PinItem> {
		private LayoutInflater inflater;

		public PinItemAdapter(@NonNull Context context, @NonNull PinItem[] objects) {
			super(context, 0, objects);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		@Override
		@NonNull
		public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
			PinItem item = getItem(position);
			View view = convertView;
			// Reuses the recycled row when one is given and inflates a new one only otherwise;
			// both child views are rebound every time, so no stale pin shows.
			if (view == null) {
				view = inflater.inflate(LayoutResources.view_list_item_about_marker_pin, parent, false);
			}
			ImageView imageView = (ImageView) view.findViewById(IdResources.view_listItemAboutMarkerPin_ImageView_pin);
			TextView textView = (TextView) view.findViewById(IdResources.view_listItemAboutMarkerPin_TextView_description);
			imageView.setImageResource(item.imageResId);
			textView.setText(item.description);
			return view;
		}
	}
}
