/*
 * Posts toasts to a Handler bound to the constructing thread's looper, so once it is built on the
 * main thread any thread may call it. showMessage keeps the toast's default position, while show
 * takes a gravity and always uses the short duration.
 */
package com.lanrelia.geoobjectmap;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.widget.Toast;

public class ToastPresenter {

	private Context context;
	private Handler handler;

	public ToastPresenter(Context context) {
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
				Toast.makeText(context, message, duration).show();
			}
		});
	}

	/**
	 * A short toast at the given gravity; Gravity.NO_GRAVITY keeps the default place.
	 */
	public void show(final String message, final int gravity) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
				if (gravity != Gravity.NO_GRAVITY) {
					toast.setGravity(gravity, 0, 0);
				}
				toast.show();
			}
		});
	}

	public void show(int resourceId, int gravity) {
		// The string is resolved on the calling thread before posting.
		show(context.getString(resourceId), gravity);
	}
}
