/*
 * Shows library license text in a scrolling TextView, with web URLs made clickable and a close
 * button. The text is read from an asset whose file name is a string resource.
 */
package com.lanrelia.geoobjectmap;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.util.Linkify;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LicenseDialog extends DialogFragment {
	/**
	 * Reads line by line and appends "\n" after each line, so the text ends with a newline. Any
	 * failure to open or read returns "ERROR". The read runs on the thread that builds the dialog.
	 */
	protected String readLicenseText(Context context) {
		String text = "ERROR";
		String fileName = context.getString(StringResources.library_license_file_name);
		InputStream inStream = null;
		BufferedReader reader = null;
		StringBuilder builder;
		try {
			inStream = context.getAssets().open(fileName);
			reader = new BufferedReader(new InputStreamReader(inStream));
			builder = new StringBuilder();
			for( String line ; (line=reader.readLine()) != null ; ) {
				builder.append(line + "\n");
			}
			text = builder.toString();
		} catch (FileNotFoundException e) {
			/* pass */
		} catch (Exception e) {
			/* pass */
		} finally {
			// Closing the reader also closes the stream beneath it. The second close, and a null
			// reader or stream left by a failed open, throw and are ignored.
			try { reader.close(); } catch (Exception e) {}
			try { inStream.close(); } catch (Exception e) {}
		}

		return text;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		builder.setTitle(StringResources.license_dialog_title);

		TextView txtMsg = new TextView(this.getActivity());
		txtMsg.setAutoLinkMask(Linkify.WEB_URLS);
		txtMsg.setText(readLicenseText(this.getActivity()));
		ScrollView scrollView = new ScrollView(this.getActivity());
		scrollView.addView(txtMsg);
		builder.setView(scrollView);

		builder.setPositiveButton(getString(StringResources.close), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// dismissAllowingStateLoss dismisses even after the activity state has been saved.
				LicenseDialog.this.dismissAllowingStateLoss();
			}
		});

		// Keeps this fragment instance across configuration changes.
		this.setRetainInstance(true);

		return builder.create();
	}
}
