/*
 * Shows a spinner dialog whose message and optional cancel-button text travel in the arguments
 * Bundle, so onCreateDialog can rebuild it after the fragment is recreated. On cancel it passes
 * its own tag to the parent fragment through OnProgressCancelListener, or to the activity when
 * that fails.
 */
package com.lanrelia.geoobjectmap;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class ProgressDialogFragment extends DialogFragment {

	public interface OnProgressCancelListener {
		void onProgressCancel(String tag);
	}

	public interface ProgressCancelListener extends OnProgressCancelListener {
	}
	
	public static ProgressDialogFragment newInstance(OnProgressCancelListener cancelListener, String message) {
		ProgressDialogFragment f = new ProgressDialogFragment();
		Bundle args = new Bundle(); 
        args.putString("MESSAGE", message);
        f.setArguments(args);
        f.setCancelable(true);
        return f;
	}
	
	public static ProgressDialogFragment newInstanceWithCancelButton(OnProgressCancelListener cancelListener, String message, String cancelButtonText) {
		ProgressDialogFragment f = new ProgressDialogFragment();
		Bundle args = new Bundle(); 
        args.putString("MESSAGE", message);
        // Without button text, no button is added to the dialog.
        if(cancelButtonText != null) {
        	args.putString("cancel_button_text", cancelButtonText);
        }
        f.setArguments(args);
        f.setCancelable(true);
        return f;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// If there is no parent fragment or it doesn't implement the listener, the cast or call
		// throws and the activity is tried next. Failures there are ignored.
		try {
			((OnProgressCancelListener)getParentFragment()).onProgressCancel(getTag());
		} catch(Exception ex) {
			try {
				((OnProgressCancelListener)getActivity()).onProgressCancel(getTag());
			} catch(Exception ex2) {
			}
		}
	}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	String message = getArguments().getString("MESSAGE");
    	String cancelButtonText = getArguments().getString("cancel_button_text");

    	ProgressDialog progressDialog = new ProgressDialog(getActivity());
    	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	// Taps outside the dialog don't dismiss it, but back still does because the fragment is
    	// cancelable.
    	progressDialog.setCanceledOnTouchOutside(false);
    	if(message != null)
    		progressDialog.setMessage(message);
    	if(cancelButtonText != null)
    		progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, cancelButtonText, new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				// cancel is used rather than dismiss so that onCancel runs and the listener
    				// hears of it.
    				dialog.cancel();
    			}
    		});
    	return progressDialog;
    }
}
