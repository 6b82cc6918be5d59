/*
 * Lists items in an ArrayAdapter while fetching remote images for row ImageViews on a four-thread
 * pool, keeping decoded bitmaps in a BitmapCache sized from the device memory class. Subclasses
 * call loadImage while binding a row. It either shows a cached bitmap at once, or shows a progress
 * animation and queues an ImageLoadTask that downloads, decodes and posts the bitmap back to the
 * view. Each view's tag holds the URL it currently wants, so a posted result is applied only while
 * the tag still matches. release() stops the pool and empties the cache, and it must be the final
 * call.
 */
package com.lanrelia.geoobjectmap;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class CachedImageArrayAdapter<T> extends ArrayAdapter<T> {
	ExecutorService executor;
	BitmapCache cache;
	public CachedImageArrayAdapter(Context context, int resource,
			List<T> objects) {
		super(context, resource, objects);
		executor = Executors.newFixedThreadPool(4);
		Handler handler = new Handler();
		initCache(context);
	}
	public CachedImageArrayAdapter(Context context, int resource, T[] objects) {
		super(context, resource, objects);
		executor = Executors.newFixedThreadPool(4);
		Handler handler = new Handler();
		initCache(context);
	}
	
	private void initCache(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// getMemoryClass reports megabytes, so this is one eighth of the per-app heap in bytes: a
		// memory class of 256 gives 256*1024*1024/8 = 33554432.
		long maxSize = ((long)am.getMemoryClass()*1024*1024) / 8;
		//如果maxSize大于 int 最大值，则减小为 int 最大值
		if(maxSize > 0x7FFFFFFF) maxSize = 0x7FFFFFFF;
		cache = new BitmapCache((int)maxSize);
	}
	
	public void release() {
		executor.shutdownNow();
		cache.evictAll();
		cache = null;
	}
	
	private class ImageLoadTask implements Runnable {
		String url;
		ImageView imageView;
		ImageLoadTask(String url, ImageView imageView) {
			this.url = url;
			this.imageView = imageView;
		}
		@Override
		public void run() {
			InputStream inputStream = null;
			try {
				inputStream = (new URL(url)).openStream();
				final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
				// shutdownNow from release() interrupts workers; an interrupt seen after decoding
				// becomes an exception, so the success post is skipped and the failure branch
				// runs.
				if (Thread.interrupted()) throw new InterruptedException();
				imageView.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (url.equals(imageView.getTag().toString())) {
								imageView.setImageBitmap(bitmap);
								notifyDataSetChanged();
							}
						}
						catch (NullPointerException ignored) {}
					}
				});
				cache.put(url, bitmap);
			}
			catch (Exception e) {
				try {
					imageView.post(new Runnable() {
						@Override
						public void run() {
							try {
								if (url.equals(imageView.getTag().toString())) {
									Resources res = getContext().getResources();
									Bitmap bitmap = BitmapFactory.decodeResource(res, DrawableResources.error);
									imageView.setImageBitmap(bitmap);
									imageView.invalidate();
									// Caching the error bitmap under the failed URL means later
									// loadImage calls for that URL show the error image without a
									// new download.
									cache.put(url, bitmap);
									notifyDataSetChanged();
								}
							} catch (NullPointerException ignored) {}
						}
					});
				}
				catch (Exception e2) {}
			} finally {
				try {
					inputStream.close();
				}
				catch (Exception ignored) {}
			}
		}
	}
	
	protected void loadImage(String url, ImageView imageView) {
		try {
			// Clear image and tag first so a recycled view never shows the previous row's picture;
			// an empty URL leaves the view blank and untagged.
			imageView.setImageDrawable(null);
			imageView.setTag(null);
			
			if (url.length() == 0) return;
			
			imageView.setTag(url);
			Bitmap bitmap = cache.get(url);
			if (bitmap != null && !bitmap.isRecycled()) {
				imageView.setImageBitmap(bitmap);
			} else {
				AnimatedImageItem.loadAnimatedDrawable(imageView, getContext(), DrawableResources.small_progress);
				try {
					// After release() the pool rejects new work, and the view keeps the progress
					// animation.
					executor.submit(new ImageLoadTask(url, imageView));
				} catch (RejectedExecutionException ignored) {
				}
			}
		} catch (NullPointerException ignored) {}
	}
}
