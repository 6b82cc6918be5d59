/*
 * Shows a dialog listing geocoded address candidates and, when one is tapped, tells the hosting
 * GeoMapActivity to jump to that address's latitude and longitude. newInstance stores the list in
 * the fragment arguments under "address_list", and onCreateDialog reads it back from there, so the
 * list is still available when the framework re-creates the fragment. An empty list produces a
 * message with a single OK button instead of a list.
 */
package com.lanrelia.geoobjectmap;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Address;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * 住所を選択するためのダイアログフラグメント
 */
public class AddressPickerDialogFragment extends DialogFragment {
	public static AddressPickerDialogFragment newInstance(List<Address> addressList) {
		AddressPickerDialogFragment frag = new AddressPickerDialogFragment();
		Bundle args = new Bundle();
		// The cast requires the caller to pass an ArrayList; any other List implementation fails
		// here with a ClassCastException.
		args.putParcelableArrayList("address_list", (ArrayList<? extends Parcelable>) addressList);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(StringResources.select_candidate);

		final List<Address> addresses = getArguments().getParcelableArrayList("address_list");
		int count = addresses.size();
		if (count <= 0) {
			StringBuilder sb = new StringBuilder();
			sb.append("\n").append(getString(StringResources.no_candidates_of_place_name)).append("\n");
			builder.setMessage(sb.toString());
			builder.setPositiveButton(StringResources.ok, null);
		} else {
			String[] items = new String[count];
			for (int i = 0; i < count; i++) {
				Address address = addresses.get(i);
				StringBuilder sb = new StringBuilder();
				for (int j = 0, len = address.getMaxAddressLineIndex(); j <= len; j++) {
					if (j != 0) {
						sb.append("\n");
					}
					sb.append(address.getAddressLine(j));
				}
				items[i] = sb.toString();
			}
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which is the tapped row's index, and it matches the address index because
					// items was filled in list order. Casting the activity ties this dialog to
					// GeoMapActivity hosts.
					Address selectedAddress = addresses.get(which);
					((GeoMapActivity) getActivity()).jumpTo(new LatLng(selectedAddress.getLatitude(), selectedAddress.getLongitude()));
				}
			});
		}

		return builder.create();
	}
}
