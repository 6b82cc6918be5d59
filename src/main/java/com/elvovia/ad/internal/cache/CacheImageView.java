package com.elvovia.ad.internal.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdError2;
import com.elvovia.ad.internal.ad.AdResource;

/**
 * ImageView that fills itself with a bitmap from ImageLoader once startLoading is called.
 */
public final class CacheImageView extends ImageView {

    @NonNull
    private final ImageLoader imageCache;
    @NonNull
    final Handler handler;
    @NonNull
    private final AdResource adInfo;

    // non-final instance variables
    private ImageLoader.LoadCallback callback;

    CacheImageView(
            @NonNull Context context,
            @NonNull ImageLoader imageCache,
            @NonNull Handler handler,
            @NonNull AdResource adInfo) {
        super(context);
        this.imageCache = imageCache;
        this.handler = handler;
        this.adInfo = adInfo;
    }

    final void startLoading() {
        // Stored in a field so the view itself holds the callback. BitmapCacheEntry keeps pending
        // callbacks only in a WeakCollection.
        callback = new ImageLoader.LoadCallback() {
            @Override
            public final void onLoadFailed(@NonNull AdError2 error) {
            }

            @Override
            public final void onLoaded(@NonNull final Bitmap bitmap) {
                // bitmapをUIスレッドでassignするためにwrapする。
                handler.post(
                        new Runnable() {
                            @Override
                            public final void run() {
                                setImageBitmap(bitmap);
                            }
                        });
            }
        };
        imageCache.loadImage(this.adInfo, callback);
    }
}
