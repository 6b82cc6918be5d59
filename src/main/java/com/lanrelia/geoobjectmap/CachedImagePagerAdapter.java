/*
 * Supplies pages for a ViewPager while downloading remote images into page ImageViews on a
 * four-thread pool, caching decoded bitmaps in a BitmapCache sized at one eighth of the memory
 * class. Subclasses call loadImage when building a page. A cache hit is shown fitted at once. A
 * miss shows the placeholder drawable centred and queues a PagerImageLoadTask, which downloads,
 * decodes and posts the bitmap to the view. The view's tag holds the URL it wants, so a posted
 * result is applied only while the tag still matches. release() shuts the pool down and empties
 * the cache, and it must be the last call.
 */
package com.lanrelia.geoobjectmap;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public abstract class CachedImagePagerAdapter extends PagerAdapter {
	private Context context;
	private ExecutorService executor;
	private BitmapCache cache;
	private int placeholderId;
	/**
	 * The placeholder keeps its own size via CENTER_INSIDE, while loaded bitmaps and the error
	 * image are scaled with FIT_CENTER.
	 */
	private ImageView.ScaleType insideScaleType = ImageView.ScaleType.CENTER_INSIDE;
	private ImageView.ScaleType fitScaleType = ImageView.ScaleType.FIT_CENTER;
	
	public CachedImagePagerAdapter(Context context, int placeholderId) {
		executor = Executors.newFixedThreadPool(4);
		this.context = context;
		this.placeholderId = placeholderId;
		initCache(context);
	}
	
	private void initCache(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		long maxSize = ((long)am.getMemoryClass()*1024*1024) / 8;
		//如果maxSize大于 int 最大值，则减小为 int 最大值
		if(maxSize > 0x7FFFFFFF) maxSize = 0x7FFFFFFF;
		cache = new BitmapCache((int)maxSize);
	}
	
	private void showPlaceholder(ImageView imageView) {
		Resources res = getContext().getResources();
		final Drawable drawable = res.getDrawable(placeholderId);
		imageView.setImageDrawable(drawable);
		if (drawable instanceof AnimationDrawable) {
			// The animation is started from a post so it runs once the view has been attached and
			// laid out, not during binding.
			imageView.post(new Runnable() {@Override public void run() {
						((AnimationDrawable)drawable).start();
					}});
		}
	}
	
	public void release() {
		executor.shutdownNow();
		cache.evictAll();
		cache = null;
	}
	
	/**
	 * PagerAdapter keeps no context of its own, so the one given at construction serves the
	 * resource lookups here and in the load tasks.
	 */
	public Context getContext() { return context; }
	
	private class PagerImageLoadTask implements Runnable {
		String url;
		ImageView imageView;
		PagerImageLoadTask(String url, ImageView imageView) {
			this.url = url;
			this.imageView = imageView;
		}
		@Override
		public void run() {
			InputStream inputStream = null;
			try {
				inputStream = (new URL(url)).openStream();
				final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
				// An interrupt from release() after decoding turns into an exception, so the
				// failure branch runs instead of the success post.
				if (Thread.interrupted()) throw new InterruptedException();
				imageView.post(new Runnable() {
					@Override
					public void run() {
						try {
							// A page view whose tag has changed in the meantime is left alone; a
							// cleared tag throws here and the exception is swallowed.
							if (url.equals(imageView.getTag().toString())) {
								imageView.setScaleType(fitScaleType);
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
									imageView.setScaleType(fitScaleType);
									imageView.setImageBitmap(bitmap);
									imageView.invalidate();
									// The error bitmap is cached under the failed URL, so later
									// loads of that page show it without another download.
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
				catch (Exception e3) {}
			}
		}
	}
	
	protected void loadImage(String url, ImageView imageView) {
		try {
			// Reset image and tag first; an empty URL leaves the page blank and untagged, so any
			// still-running task for it will not apply its result.
			imageView.setImageDrawable(null);
			imageView.setTag(null);
			
			if (url.length() == 0) return;
			
			imageView.setTag(url);
			Bitmap bitmap = cache.get(url);
			if (bitmap != null && !bitmap.isRecycled()) {
				imageView.setScaleType(fitScaleType);
				imageView.setImageBitmap(bitmap);
			} else {
				imageView.setScaleType(insideScaleType);
				showPlaceholder(imageView);
				try {
					executor.submit(new PagerImageLoadTask(url, imageView));
				} catch (RejectedExecutionException ignored) {
				}
			}
		} catch (NullPointerException ignored) {}
	}
}
