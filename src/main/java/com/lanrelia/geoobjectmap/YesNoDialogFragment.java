/*
 * Shows a two-button yes/no alert. Title, message and an optional Serializable baggage are kept in
 * the fragment arguments, so they survive when the fragment is recreated. The listener is a plain
 * field, so a recreated fragment gets it again in onAttach. Each button click passes this fragment
 * and its tag to the listener.
 */
package com.lanrelia.geoobjectmap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.io.Serializable;

public class YesNoDialogFragment extends DialogFragment
{
	public interface YesNoDialogListener
	{
		public void onYesNoDialogYes(YesNoDialogFragment dialog, String tag);
		public void onYesNoDialogNo(YesNoDialogFragment dialog, String tag);
	}

	/**
	 * Not stored in the arguments, so it is lost when the fragment is recreated.
	 */
	YesNoDialogListener listener;

	/**
	 * The framework uses this no-argument constructor when it recreates the fragment. The saved
	 * arguments are restored afterwards.
	 */
	public YesNoDialogFragment()
	{
		super();
	}

	public YesNoDialogFragment(String title, String message, YesNoDialogListener listener)
	{
		super();
		this.listener = listener;
		Bundle bundle = new Bundle();
		bundle.putString("KEY_TITLE", title);
		bundle.putString("KEY_MESSAGE", message);
		setArguments(bundle);
	}

	public YesNoDialogFragment(String title, String message, Serializable baggage, YesNoDialogListener listener)
	{
		super();
		this.listener = listener;
		Bundle bundle = new Bundle();
		bundle.putString("KEY_TITLE", title);
		bundle.putString("KEY_MESSAGE", message);
		bundle.putSerializable("KEY_BAGGAGE", baggage);
		setArguments(bundle);
	}

	/**
	 * Returns null when there are no arguments or no baggage was stored.
	 */
	public Serializable getBaggage()
	{
		Serializable baggage = null;
		Bundle bundle = getArguments();
		if(bundle != null)
			return bundle.getSerializable("KEY_BAGGAGE");
		return baggage;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// A listener passed to the constructor is kept. Otherwise the hosting activity must
		// implement YesNoDialogListener, or this cast throws ClassCastException.
		if(listener == null)
			listener = (YesNoDialogListener)activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Arguments exist only when an argument constructor was used or the fragment was restored.
		// Without them this line throws NullPointerException.
		String title = getArguments().getString("KEY_TITLE");
		String message = getArguments().getString("KEY_MESSAGE");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(StringResources.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The tag is the one given when the dialog was shown. It lets one listener tell
				// several dialogs apart.
				listener.onYesNoDialogYes(YesNoDialogFragment.this, getTag());
			}
		});
		builder.setNegativeButton(StringResources.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				listener.onYesNoDialogNo(YesNoDialogFragment.this, getTag());
			}
		});
		return builder.create();
	}
}
