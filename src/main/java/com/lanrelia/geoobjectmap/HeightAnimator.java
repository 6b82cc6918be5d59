/*
 * Animates a view's layout height by writing each animated integer into the view's layout params
 * and asking the parent to re-lay it out. One ValueAnimator is reused throughout. collapse and
 * expandTo both cancel any running animation first and start from the current height, so reversing
 * halfway continues from where the view stands.
 */
package com.lanrelia.geoobjectmap;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

public class HeightAnimator implements ValueAnimator.AnimatorUpdateListener {
	private View view;
	private ViewGroup.LayoutParams layoutParams;
	private ViewGroup parentView;
	private ValueAnimator animator;

	public HeightAnimator(View view, ViewGroup parentView, int duration) {
		this.view = view;
		layoutParams = view.getLayoutParams();
		this.parentView = parentView;
		// The 0-to-0 range is never played; each collapse or expandTo call sets its own range
		// before starting.
		animator = ValueAnimator.ofInt(0, 0);
		animator.setDuration(duration);
		animator.addUpdateListener(this);
	}

	public void collapse() {
		animator.cancel();
		animator.setIntValues(layoutParams.height, 0);
		animator.start();
	}

	public void expandTo(int height) {
		animator.cancel();
		animator.setIntValues(layoutParams.height, height);
		animator.start();
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		int value = (Integer) animation.getAnimatedValue();
		layoutParams.height = value;
		// The params object is the view's own, read once in the constructor, so every frame
		// mutates it in place.
		parentView.updateViewLayout(view, layoutParams);
		parentView.invalidate();
	}
}
