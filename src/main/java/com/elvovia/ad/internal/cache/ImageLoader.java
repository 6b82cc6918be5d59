package com.elvovia.ad.internal.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ad.AdResource;
import com.elvovia.ad.internal.logger.Logger;

/**
 * Loads ad images through CacheManager entries and delivers them on the main thread.
 */
public final class ImageLoader {

    public interface LoadCallback {
        void onLoadFailed(@NonNull AdError error);

        void onLoaded(@NonNull Bitmap bitmap);
    }

    // UIスレッドのハンドラー
    @NonNull private final Handler handler = new Handler(Looper.getMainLooper());

    @NonNull private final CacheManager cacheManager;

    public ImageLoader(@NonNull Logger logger, @NonNull CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    // creates an image view and starts loading its bitmap
    public final ImageView createImageView(@NonNull Context context, @NonNull AdResource adResource) {

        // The view shares this main-thread handler, so setImageBitmap runs on the UI thread.
        CacheImageView imageView = new CacheImageView(context, this, handler, adResource);
        imageView.startLoading();
        return imageView;
    }

    // deliver the bitmap if it is still cached, load it if not.
    public final void loadImage(@NonNull AdResource adResource, @NonNull LoadCallback callback) {
        CacheFileEntry entry = cacheManager.getOrCreateEntry(adResource);
        // Each cache entry keeps one BitmapCacheEntry, made for the first URL requested; later
        // calls reuse it.
        entry.getBitmapEntry(adResource.url, handler).addListener(callback);
    }
}
