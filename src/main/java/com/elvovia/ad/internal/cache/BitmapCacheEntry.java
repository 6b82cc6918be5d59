package com.elvovia.ad.internal.cache;

import android.graphics.Bitmap;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.storage.FileData;
import com.elvovia.ad.internal.util.Result;
import com.elvovia.ad.internal.util.WeakCollection;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Decodes one cached file into a bitmap shared by all callers. The bitmap is held only through a
 * WeakReference, so it can be reclaimed and decoded again later. Callbacks always run on handler.
 */
final class BitmapCacheEntry implements CacheFileEntry.CacheFileListener {

    @NonNull
    private final CacheFileEntry cacheFile;
    @NonNull
    private final String url;

    @NonNull private final Handler handler;
    @NonNull private final Object lock;

    // non-final instance variables
    private boolean loading;
    private WeakReference<android.graphics.Bitmap> bitmapRef;
    private WeakCollection<ImageLoader.LoadCallback> pendingListeners;

    BitmapCacheEntry(@NonNull final CacheFileEntry cacheFile, @NonNull final String url, @NonNull final Handler handler) {
        this.cacheFile = cacheFile;
        this.url = url;

        this.handler = handler;
        this.lock = new Object();
        this.loading = false;
        this.bitmapRef = null;
        this.pendingListeners = new WeakCollection<>();
    }

    /**
     * Listeners are called on handler's thread, never on the caller's.
     */
    private void postBitmap(@NonNull final ImageLoader.LoadCallback listener, @NonNull final Bitmap bitmap) {
        handler.post(
                new Runnable() {
                    @Override
                    public final void run() {
                        listener.onLoaded(bitmap);
                    }
                }
        );
    }

    /**
     * Returns a failure instead of throwing, both for undecodable data and for OutOfMemoryError,
     * so waiting listeners get onLoadFailed.
     */
    private Result<Bitmap> decodeBitmap(@NonNull final FileData data) {
        try {
            Bitmap bitmap =
                    android.graphics.BitmapFactory.decodeByteArray(
                            data.data, 0, data.length);
            if (bitmap == null) {
                String errMsg = String.format("BitmapFactory.decodeByteArray return null: URL: %s, Size: %d.", url, data.length);
                return Result.failure(new AdError(
                        ErrorCode.BITMAP_FACTORY_DECODE_FAIL_BYTE_ARRAY_INVALID_IMAGE,
                        errMsg,
                        null));
            }
            return Result.success(bitmap);
        } catch(OutOfMemoryError oom) {
            String errMsg = String.format("BitmapFactory.decodeByteArray raise OutOfMemoryError: URL: %s, Size: %d.", url, data.length);
            return Result.failure(new AdError(
                    ErrorCode.BITMAP_FACTORY_DECODE_FAIL_BYTE_ARRAY_OUT_OF_MEMORY_ERROR,
                    errMsg,
                    oom));
        }
    }

    private void notifyFailure(@NonNull final AdError error) {
        List<ImageLoader.LoadCallback> listeners;
        // A fresh collection is swapped in under the lock. Listeners added after this point start
        // a new load instead of joining a finished one.
        synchronized (lock) {
            loading = false;
            listeners = pendingListeners.toList();
            pendingListeners = new WeakCollection<>();
        }
        // Callbacks are posted outside the lock, so one can call addListener again without
        // blocking on lock.
        for (final ImageLoader.LoadCallback listener : listeners) {
            handler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            listener.onLoadFailed(error);
                        }
                    }
            );
        }
    }


    // implements CacheFileEntry.CacheFileListener
    @Override
    public final void onError(@NonNull final AdError error) {
        notifyFailure(error);
    }

    // implements CacheFileEntry.CacheFileListener
    @Override
    public final void onLoaded(@NonNull final FileData data) {
        // Decoding runs outside the lock, on the thread that delivers the file.
        final Result<Bitmap> maybe = decodeBitmap(data);
        if (!maybe.success) {
            notifyFailure(maybe.error);
            return;
        }

        // Bitmapを包む弱参照を作成し、ステートに追加。仕事に必要な諸々をイミュータブルな変数に退避
        List<ImageLoader.LoadCallback> listeners;
        synchronized (lock) {
            loading = false;
            bitmapRef = new WeakReference<>(maybe.value);
            listeners = pendingListeners.toList();
            pendingListeners = new WeakCollection<>();
        }
        for (final ImageLoader.LoadCallback listener : listeners) {
            // maybe.value keeps the bitmap strongly reachable until every posted callback has run.
            postBitmap(listener, maybe.value);
        }
    }

    final void addListener(@NonNull final ImageLoader.LoadCallback listener) {

        // check if it is loading, or if bitmap is already loaded
        final Bitmap bitmapOrNull;
        synchronized (lock) {
            // Only one load runs at a time; callers arriving meanwhile wait in pendingListeners.
            if (loading) {
                // 読み込み中の場合
                pendingListeners.add(listener);
                return;
            }

            // null : 初回(or 使い終わった既存をリセット) / (非null) + (null中身) : 弱参照がブランクになった(=二回目以降読み出す必要がある)
            bitmapOrNull = bitmapRef != null ? bitmapRef.get() : null;

            // loading is set under the lock, so concurrent callers queue instead of starting a
            // second load.
            if (bitmapOrNull == null) {
                pendingListeners.add(listener);
                bitmapRef = null;
                loading = true;
            }
        }

        if (bitmapOrNull != null) {
            postBitmap(listener, bitmapOrNull);
        } else {
            // Registered outside the lock. CacheFileEntry notifies at once if its file is already
            // ready.
            cacheFile.addListener(this);
        }
    }
}
