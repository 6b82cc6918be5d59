package com.elvovia.ad.internal.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ad.AdResource;

/**
 * ImageView that fills itself with a bitmap from ImageLoader once startLoading is called.
 */
public final class CacheImageView extends ImageView {

    @NonNull
    private final ImageLoader imageLoader;
    @NonNull
    final Handler handler;
    @NonNull
    private final AdResource adResource;

    // non-final instance variables
    private ImageLoader.LoadCallback callback;

    CacheImageView(
            @NonNull Context context,
            @NonNull ImageLoader imageLoader,
            @NonNull Handler handler,
            @NonNull AdResource adResource) {
        super(context);
        this.imageLoader = imageLoader;
        this.handler = handler;
        this.adResource = adResource;
    }

    final void startLoading() {
        // Stored in a field so the view itself holds the callback. BitmapCacheEntry keeps pending
        // callbacks only in a WeakCollection.
        callback = new ImageLoader.LoadCallback() {
            @Override
            public final void onLoadFailed(@NonNull AdError error) {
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
        imageLoader.loadImage(this.adResource, callback);
    }
}
