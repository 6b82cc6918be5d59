/*
 * Shows a grid of fixed user icons and passes the chosen icon's name to the parent
 * WriteCommentFragment, then closes. The icon names are also drawable resource names, which
 * IconAdapter resolves when each cell is drawn. If the parent fragment is not a
 * WriteCommentFragment, the cast throws, the exception is swallowed and the dialog stays open.
 */
package com.lanrelia.geoobjectmap;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * ユーザーアイコンを選択するためのダイアログフラグメント
 */
public class UserIconDialogFragment extends DialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Insertion order here is the grid order; a name without a matching drawable shows as an
		// empty cell instead of failing.
		List<String> list = new ArrayList<String>();
		list.add("user_icon_old_man_01");
		list.add("user_icon_old_man_02");
		list.add("user_icon_old_man_03");
		list.add("user_icon_old_woman_01");
		list.add("user_icon_old_woman_02");
		list.add("user_icon_old_woman_03");
		list.add("user_icon_man_01");
		list.add("user_icon_man_02");
		list.add("user_icon_man_03");
		list.add("user_icon_woman_01");
		list.add("user_icon_woman_02");
		list.add("user_icon_woman_03");
		list.add("user_icon_young_man_01");
		list.add("user_icon_young_man_02");
		list.add("user_icon_young_man_03");
		list.add("user_icon_young_man_04");
		list.add("user_icon_young_woman_01");
		list.add("user_icon_young_woman_02");
		list.add("user_icon_young_woman_03");
		list.add("user_icon_young_woman_04");
		IconAdapter adapter = new IconAdapter(getActivity(), list);
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The inflated layout's root must be a GridView for this cast.
		GridView gridView = (GridView) inflater.inflate(LayoutResources.fragment_user_icon_dialog, null);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// The adapter comes from the clicked view, which is the IconAdapter set above,
					// and getItem returns the name string at that position.
					IconAdapter adapter = (IconAdapter) parent.getAdapter();
					final String item = adapter.getItem(position);
					((WriteCommentFragment) getParentFragment()).setUserIcon(item);
					// dismissAllowingStateLoss avoids the IllegalStateException a plain dismiss
					// would throw if the tap lands after the activity has saved its state.
					dismissAllowingStateLoss();
				} catch (Exception e) {

				}
			}
		});
		builder.setView(gridView);

		return builder.create();
	}
}
