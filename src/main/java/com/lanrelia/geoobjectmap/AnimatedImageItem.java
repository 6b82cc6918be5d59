/*
 * Serializable item carrying a label, subtitle, image name and removed flag, plus a helper that
 * loads a drawable resource into an ImageView and starts it when it is an AnimationDrawable.
 */
package com.lanrelia.geoobjectmap;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class AnimatedImageItem extends BaseSerializable {
	private static final long serialVersionUID = -7781678751644455524L;
	public String label;
	public String subtitle;
	public String imageName;
	public boolean removed;
	public static void loadAnimatedDrawable(final ImageView imageView, Context context, int resourceId) {
		final Drawable image = context.getResources().getDrawable(resourceId);
		// The drawable is loaded now, but setting and starting it happen later, from the view's
		// message queue.
		imageView.post(new Runnable() {
			@Override
			public void run() {
				imageView.setImageDrawable(image);
				if (image instanceof AnimationDrawable) {
					((AnimationDrawable) image).start();
				}
			}
		});
	}
}
