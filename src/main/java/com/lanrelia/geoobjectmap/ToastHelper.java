/*
 * Shows centered toasts by posting to a Handler tied to the looper of the thread that built the
 * helper. It must therefore be constructed on a thread with a looper, normally the main thread,
 * and can then be called from any thread.
 */
package com.lanrelia.geoobjectmap;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.widget.Toast;

public class ToastHelper {

	private Context context;
	private Handler handler;

	public ToastHelper(Context context) {
		this.context = context;
		handler = new Handler();
	}
	
	public void showResourceMessage(int resourceId, final int duration) {
		String message = context.getString(resourceId);
		showMessage(message, duration);
	}
	
	public void showMessage(final String message, final int duration) {
		handler.post(new Runnable() {
		
			@Override
			public void run() {
				Toast toast = Toast.makeText(context, message, duration);

				toast.setGravity(Gravity.CENTER, 0, 0);

				toast.show();
			}
		});
	}
}
