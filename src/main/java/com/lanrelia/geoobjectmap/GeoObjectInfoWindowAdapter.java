/*
 * Builds the custom info window for map markers. getInfoWindow asks the finder for the marker's
 * GeoObject and fills one shared, pre-inflated view with the title, latest comment and thumbnail.
 * The thumbnail URL is the base URL plus the last picture's name. A matching cached bitmap is
 * shown at once. Otherwise a loading image is shown and a single-thread executor downloads the
 * image. The loader caches the result, or an error image on failure, then posts to the handler to
 * re-show the window. The map then calls getInfoWindow again, and this time the cache matches.
 */
package com.lanrelia.geoobjectmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class GeoObjectInfoWindowAdapter implements GoogleMap.InfoWindowAdapter
{
	/**
	 * Only one thumbnail is cached at a time. Any new URL replaces it.
	 */
	private class CachedThumbnail
	{
		String url;
		Bitmap bitmap;

		CachedThumbnail(String url, Bitmap bitmap)
		{
			this.url = url;
			this.bitmap = bitmap;
		}

		boolean isValid()
		{
			return url != null && bitmap != null;
		}
	}

	public static interface GeoObjectFinder
	{
		public GeoObject findGeoObject(Marker marker);
	}

	protected Context context;
	protected View infoWindowView;
	/**
	 * A Handler built with no arguments is bound to the looper of the thread that constructs the
	 * adapter. The loader's posts run there.
	 */
	protected Handler handler = new Handler();
	protected ExecutorService executor;
	protected Future<?> pendingLoad;
	protected CachedThumbnail thumbnail;
	protected String unitSuffix;
	protected String thumbnailBaseUrl;
	protected GeoObjectFinder geoObjectFinder;

	public GeoObjectInfoWindowAdapter(Context context, GeoObjectFinder geoObjectFinder)
	{
		this.context = context;
		this.geoObjectFinder = geoObjectFinder;
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated once and reused for every marker, so each call must set every field again.
		this.infoWindowView = layoutInflater.inflate(LayoutResources.view_info_window, null);
		this.unitSuffix = context.getString(StringResources.ken);
		this.executor = Executors.newSingleThreadExecutor();
		this.thumbnailBaseUrl = ServerUrls.getThumbnailBaseUrl(context);
	}

	/**
	 * Example: rating 3.456 with counts totalling 12 gives "3.46   / 12" followed by the unit
	 * suffix. HALF_UP turns 2.345 into 2.35. With a null object the text is "---".
	 */
	protected void showValue(TextView textView, GeoObject geoObject)
	{
		String value = "---";
		if(geoObject != null)
			value = BigDecimal.valueOf(geoObject.rating).setScale(2, RoundingMode.HALF_UP).toString() + "   / " + geoObject.getTotalCount() + unitSuffix;
		textView.setText(value);
	}

	protected void loadThumbnail(Marker marker, List<AnimatedImageItem> pictures, ImageView view)
	{
		// cancel(true) interrupts the running loader, so only the newest request can still reach
		// the cache.
		if(pendingLoad != null)
			pendingLoad.cancel(true);
		String thumbnailUrl = null;
		if(pictures != null && pictures.size() > 0)
			thumbnailUrl = thumbnailBaseUrl + "/" + pictures.get(pictures.size() - 1).imageName;
		if(thumbnailUrl == null)
		{
			thumbnail = null;
			view.setImageDrawable(null);
			view.setVisibility(View.GONE);
		}
		else
		{
			view.setImageDrawable(null);
			view.setVisibility(View.VISIBLE);
			// Cache hit: the cached bitmap's URL matches the one the current last picture needs.
			if(thumbnail != null && thumbnail.isValid() && thumbnail.url.equals(thumbnailUrl))
				view.setImageBitmap(thumbnail.bitmap);
			else
			{
				thumbnail = null;
				view.setImageResource(DrawableResources.loading);
				try
				{
					// If release has already shut the executor down, submit throws, the exception
					// is ignored and the loading image stays.
					pendingLoad = executor.submit(new ThumbnailLoader(marker, thumbnailUrl));
				}
				catch(Exception e) {}
			}
		}
	}

	private class ThumbnailLoader implements Runnable
	{
		private String imageUrl;
		private Marker marker;

		public ThumbnailLoader(Marker marker, String imageUrl)
		{
			this.marker = marker;
			this.imageUrl = imageUrl;
		}

		public void run()
		{
			InputStream is = null;
			try
			{
				// Interruption is checked before connecting and again after decoding, so a
				// cancelled load never overwrites the cache. Thread.interrupted also clears the
				// flag.
				if(Thread.interrupted()) throw new InterruptedException();
				is = (new URL(imageUrl)).openStream();
				Bitmap bitmap = BitmapFactory.decodeStream(is);
				if(Thread.interrupted()) throw new InterruptedException();
				// A stream that cannot be decoded yields null. Throwing here sends it to the
				// error-image path below.
				if(bitmap == null) throw new IllegalStateException();
				thumbnail = new CachedThumbnail(imageUrl, bitmap);
				// Re-shows the window only if this marker's window is still open. This makes the
				// map rebuild it through getInfoWindow.
				handler.post(new Runnable() {
					public void run() {
						try
						{
							if(marker == null)
								return;
							if(marker.isInfoWindowShown())
								marker.showInfoWindow();
						}
						catch(Exception e) {}
					}
				});
			}
			catch(InterruptedException ie) {}
			catch(Exception e)
			{
				try
				{
					// The error image is cached under the failing URL. The same URL is not
					// requested again until a different thumbnail replaces the cache.
					Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), DrawableResources.error);
					thumbnail = new CachedThumbnail(imageUrl, bitmap);
					handler.post(new Runnable() {
						public void run() {
							try
							{
								if(marker == null)
									return;
								if(marker.isInfoWindowShown())
									marker.showInfoWindow();
							}
							catch(Exception e) {}
						}
					});
				}
				catch(Exception ee) {}
			}
			finally
			{
				if(is != null)
				{
					try
					{
						is.close();
					}
					catch(Exception e) {}
				}
			}
		}
	}

	public void release()
	{
		// shutdownNow interrupts a loader that is still running, which the loader then treats as a
		// cancel.
		executor.shutdown();
		executor.shutdownNow();
	}

	@Override
	public View getInfoContents(Marker marker) {
		// getInfoWindow always returns a view, so the map uses that view in place of this one.
		return null;
	}

	@Override
	public View getInfoWindow(Marker marker)
	{
		GeoObject geoObject = geoObjectFinder.findGeoObject(marker);
		View layout = infoWindowView.findViewById(IdResources.view_infoWindow_llayout_commentGroup);
		ImageView view = (ImageView)infoWindowView.findViewById(IdResources.view_infoWindow_imgView_thumbnail);
		TextView titleView = (TextView)infoWindowView.findViewById(IdResources.view_infoWindow_text_title);
		TextView latestCommentView = (TextView)infoWindowView.findViewById(IdResources.view_infoWindow_text_latestComment);
		if(geoObject == null)
		{
			view.setImageDrawable(null);
			view.setVisibility(View.GONE);
			titleView.setText("---");
			latestCommentView.setText(null);
		}
		else
		{
			loadThumbnail(marker, geoObject.pictures, view);
			titleView.setText(geoObject == null ? "" : geoObject.title);
			latestCommentView.setText(geoObject.latestComment);
		}
		// The comment group is hidden when there is no object or its latest comment is empty.
		layout.setVisibility(geoObject == null || TextUtils.isEmpty(geoObject.latestComment) ? View.GONE : View.VISIBLE);
		return infoWindowView;
	}
}
