/*
 * Runnable for a background thread that downloads an image URL, decodes it, waits delayMillis if
 * that is positive, and then posts to the target view to show it. Any failure, including an
 * interruption, posts an error drawable instead. Both posted updates apply only if the view's tag
 * still equals the URL, so a view reused for another URL keeps its newer image.
 */
package com.lanrelia.geoobjectmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ImageLoader implements Runnable {
	private String url;
	private long delayMillis;
	private ImageView target;
	private ScaleType scaleType;

	public ImageLoader(String url, ImageView target, ScaleType scaleType) {
		this.url = url;
		this.target = target;
		this.scaleType = scaleType;
	}

	public void setDelayMillis(long delayMillis) {
		this.delayMillis = delayMillis;
	}

	@Override
	public void run() {
		InputStream input = null;
		try {
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
			input = new URL(url).openStream();
			final Bitmap bitmap = BitmapFactory.decodeStream(input);
			// decodeStream returns null for data it cannot decode; throwing here sends that case
			// to the error image.
			if (bitmap == null) {
				throw new IOException("Image could not be decoded: " + url);
			}
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
			if (delayMillis > 0) {
				Thread.sleep(delayMillis);
			}
			// update GUI thread
			target.post(new Runnable() {
				@Override
				public void run() {
					try {
						// ポストした段階でContainerを間違ってたような場合を想定
						if (url.equals(target.getTag().toString())) {
							target.setScaleType(ImageLoader.this.scaleType);
							target.setImageBitmap(bitmap);
							target.invalidate();
						}
					} catch (NullPointerException e) {
						/* pass */
					}
				}
			});
		} catch (Exception e) {
			try {
				// update GUI thread
				target.post(new Runnable() {
					@Override
					public void run() {
						try {
							// ポストした段階でContainerを間違ってたような場合を想定
							if (url.equals(target.getTag().toString())) {
								target.setScaleType(ScaleType.CENTER_INSIDE);
								target.setImageResource(DrawableRes.error);
								target.invalidate();
							}
						} catch (NullPointerException e) {
							/* pass */
						}
					}
				});
			} catch (Exception e1) {
				/* pass */
			}
		} finally {
			// input is null when the failure came before openStream; the exception this raises is
			// swallowed.
			try { input.close(); } catch (Exception e) { /* pass */ }
		}
	}

}
