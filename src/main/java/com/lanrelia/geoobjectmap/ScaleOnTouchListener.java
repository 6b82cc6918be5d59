/*
 * Shrinks a view to the given scale while it is pressed and restores full size on release, cancel
 * or an outside touch.
 */
package com.lanrelia.geoobjectmap;

import android.view.MotionEvent;
import android.view.View;

public class ScaleOnTouchListener implements View.OnTouchListener {
	private float scale = 0.98F;

	public ScaleOnTouchListener(float scale) {
		this.scale = scale;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				v.setScaleX(scale);
				v.setScaleY(scale);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				v.setScaleX(1.0f);
				v.setScaleY(1.0f);
				break;
		}
		// Returning false leaves the event unconsumed, so the view's own click handling still
		// runs.
		return false;
	}
}
