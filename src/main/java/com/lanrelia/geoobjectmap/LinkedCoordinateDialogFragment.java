/*
 * Shows a scrollable message dialog whose web URLs are linked, with a Close button and, when a
 * linked coordinate id is given, a "view details" button that passes that id to a
 * LaunchDialogListener. The title, message and id travel in the fragment arguments so they survive
 * re-creation. The listener is either passed to newInstance or picked up from the host activity in
 * onAttach, and it is cleared in onDetach.
 */
package com.lanrelia.geoobjectmap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

public class LinkedCoordinateDialogFragment extends DialogFragment {
	public interface LaunchDialogListener {
		void onJumpRequestedByLaunchDialog(LinkedCoordinateDialogFragment dialog, String linkedCoordinateId);
	}
	/**
	 * Not kept in the arguments, so after the fragment is re-created only the onAttach lookup can
	 * restore it; while it is null the details button does nothing.
	 */
	LaunchDialogListener listener;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity != null && activity instanceof LaunchDialogListener) {
			listener = (LaunchDialogListener) activity;
		}
	}
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Replaces any listener set by newInstance whenever the host activity implements
		// LaunchDialogListener.
		FragmentActivity activity = getActivity();
		if (activity != null && activity instanceof LaunchDialogListener) {
			listener = (LaunchDialogListener) activity;
		}
	}
	static public LinkedCoordinateDialogFragment newInstance(String title, String message, String linkedCoordinateId,
															 LaunchDialogListener listener)
	{
		LinkedCoordinateDialogFragment f = new LinkedCoordinateDialogFragment();
		Bundle args = new Bundle();
		args.putString("KEY_TITLE", title);
		args.putString("KEY_MESSAGE", message);
		args.putSerializable("KEY_LINKED_COORDINATE_ID", linkedCoordinateId);
		f.setArguments(args);
		f.listener = listener;
		return f;
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final String title = getArguments().getString("KEY_TITLE");
		final String message = getArguments().getString("KEY_MESSAGE");
		final String linkedCoordinateId = getArguments().getString("KEY_LINKED_COORDINATE_ID");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		TextView textView = new TextView(getActivity());
		textView.setAutoLinkMask(Linkify.WEB_URLS);
		textView.setText(message);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		ScrollView scrollView = new ScrollView(getActivity());
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// 12 dp converted to pixels; for example, density 2.0 gives 24 px of padding on each side.
		int paddingPx = (int)(12 * metrics.density);
		scrollView.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
		scrollView.addView(textView);
		builder.setView(scrollView);
		builder.setPositiveButton(StringResources.close, null);
		// A null or empty id adds no neutral button, so the jump is not offered.
		if (!TextUtils.isEmpty(linkedCoordinateId)) {
			builder.setNeutralButton(getString(StringResources.view_details), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (listener != null)
						listener.onJumpRequestedByLaunchDialog(LinkedCoordinateDialogFragment.this, linkedCoordinateId);
				}
			});
		}
		return builder.create();
	}
	@Override
	public void onDetach() {
		super.onDetach();
		// Drops the activity reference so the detached fragment no longer holds it.
		listener = null;
	}
}
