/*
 * A DialogFragment with a title, a message and one button, whose texts travel in the fragment
 * arguments so they survive recreation. When dismissed, it passes its tag to a DismissListener
 * found on the parent fragment or, failing that, on the host activity.
 */
package com.lanrelia.geoobjectmap;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

public class AlertMessageDialog extends DialogFragment {
	public static AlertMessageDialog newInstance(String title, String message) {
		AlertMessageDialog dialog = new AlertMessageDialog();
		Bundle args = new Bundle();

		args.putString("title", title);
		args.putString("message", message);
		dialog.setArguments(args);

		return dialog;
	}

	public static AlertMessageDialog newInstanceWithButton(String title, String message, String buttonText) {
		AlertMessageDialog dialog = new AlertMessageDialog();
		Bundle args = new Bundle();

		args.putString("title", title);
		args.putString("message", message);
		args.putString("button_text", buttonText);
		dialog.setArguments(args);

		return dialog;
	}

	/**
	 * A parent that is not a DismissListener, or no parent at all, falls through to the activity.
	 * An activity that is not a listener yields null, and a null activity casts to null without
	 * throwing.
	 */
	protected DismissListener getDismissListener() {
		try {
			Fragment parent = this.getParentFragment();
			if (parent != null) {
				return (DismissListener) parent;
			}
			throw new Exception();
		} catch (Exception e) {
			/* pass */
		}
		try {
			return (DismissListener) this.getActivity();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A missing title or message shows as empty text, and missing button text, as with
	 * newInstance, uses the ok string. The button has no click listener, so pressing it only
	 * dismisses.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		String title = this.getArguments().getString("title");
		String message = this.getArguments().getString("message");
		String buttonText = this.getArguments().getString("button_text");

		if (title == null) {
			title = "";
		}
		if (message == null) {
			message = "";
		}
		if (buttonText == null) {
			buttonText = this.getString(StringResources.ok);
		}

		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(buttonText, null);

		return builder.create();
	}

	/**
	 * Runs for any dismissal, by the button or by cancelling, so the listener cannot tell which
	 * one happened.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		DismissListener listener;
		if ((listener = getDismissListener()) != null) {
			listener.onDismissSimpleDialogFragment(this.getTag());
		}
	}

	public interface DismissListener {
		void onDismissSimpleDialogFragment(String tag);
	}
}
