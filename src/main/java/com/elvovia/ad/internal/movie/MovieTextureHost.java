/*
 * Manages the TextureViews that show movie playback and the Surface built from their
 * SurfaceTexture, and reports that surface to a MovieSurfaceCallback. createTextureView keeps at
 * most one active view at a time. When that view's texture becomes available, a new Surface is
 * handed over and the previous one released; when it is destroyed, the surface is released and the
 * view detached. swapTextures moves the active view into a pending slot and removes any older
 * pending view after a delay. View removal is posted to a main-thread Handler, all view and
 * surface state is guarded by one lock, and takeScreenshot copies the active view into a bitmap.
 */
package com.elvovia.ad.internal.movie;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.logger.Logger;
import com.elvovia.ad.internal.util.Result;
import com.elvovia.ad.internal.view.ViewUtils;

public class MovieTextureHost implements TextureView.SurfaceTextureListener {
    /**
     * Guards activeTexture, pendingTexture and surface; callbacks to the listener run outside it.
     */
    private final Object lock = new Object();
    /**
     * Fixed at 200 ms; delayed removal waits three times as long, 600 ms.
     */
    private final long removeDelayMs;
    @NonNull
    private final Context context;
    @NonNull
    private final Logger logger;
    @NonNull
    private final MovieSurfaceCallback listener;
    /**
     * A non-null value makes createTextureView return null.
     */
    @Nullable
    private TextureView activeTexture;
    /**
     * The view that was active before swapTextures, kept until the next swap or until
     * detachPending.
     */
    @Nullable
    private TextureView pendingTexture;
    @Nullable
    private Surface surface;
    /**
     * Bound to the main looper, so views are removed from their parents on the UI thread.
     */
    @NonNull
    private final Handler handler;

    public interface MovieSurfaceCallback {
        void onSurfaceReady(@NonNull Surface surface);

        void onSurfaceRelease(boolean surfaceDestroyed);
    }

    public MovieTextureHost(@NonNull Context context, @NonNull MovieSurfaceCallback listener, @NonNull Logger logger) {
        this.context = context;
        this.listener = listener;
        this.removeDelayMs = 200;
        this.logger = logger;
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        try {
            Surface newSurface = new Surface(surfaceTexture);
            Surface oldSurface;
            synchronized (this.lock) {
                oldSurface = this.surface;
                this.surface = newSurface;
            }
            // The new surface is handed over before the old one is released.
            this.listener.onSurfaceReady(newSurface);
            if (oldSurface != null && oldSurface != newSurface) {
                oldSurface.release();
            }
        } catch (Throwable throwable) {
            // Any throwable is logged rather than passed back to the framework callback.
            this.logger.logThrowable(throwable);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        try {
            releaseSurface(true);
            detachActive();
            // Returning true tells the TextureView that it may release the SurfaceTexture itself.
            return true;
        } catch (Throwable throwable) {
            this.logger.logThrowable(throwable);
            return true;
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    // Removes the view right away, or after three times the delay.
    private void postRelease(@NonNull final TextureView textureView, boolean immediately) {
        if (immediately) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    ViewUtils.removeFromParent(textureView);
                }
            });
        } else {
            this.handler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    ViewUtils.removeFromParent(textureView);
                }
            }, this.removeDelayMs * 3);
        }
    }

    @Nullable
    public final View createTextureView() {
        TextureView textureView;
        synchronized (this.lock) {
            // Returns null while a view is active, so the caller must detach or swap first.
            if (this.activeTexture != null) {
                return null;
            }
            textureView = new TextureView(this.context);
            // The host becomes the texture's listener, so texture availability and destruction
            // drive the surface.
            textureView.setSurfaceTextureListener(this);
            this.activeTexture = textureView;
        }
        return textureView;
    }

    public final void releaseSurface(boolean surfaceDestroyed) {
        // The listener is told, with the flag passed through, before the surface is released;
        // onSurfaceTextureDestroyed passes true.
        this.listener.onSurfaceRelease(surfaceDestroyed);
        synchronized (this.lock) {
            if (this.surface != null) {
                this.surface.release();
                this.surface = null;
            }
        }
    }

    public final void detachActive() {
        TextureView textureView;
        synchronized (this.lock) {
            if (this.activeTexture != null) {
                textureView = this.activeTexture;
                this.activeTexture = null;
            } else {
                return;
            }
        }
        postRelease(textureView, true);
    }

    public final void detachPending() {
        TextureView textureView;
        synchronized (this.lock) {
            if (this.pendingTexture != null) {
                textureView = this.pendingTexture;
                // Clears the listener so that destroying the removed view's texture no longer
                // touches the current surface.
                textureView.setSurfaceTextureListener(null);
                this.pendingTexture = null;
            } else {
                return;
            }
        }
        postRelease(textureView, true);
    }

    public final void swapTextures() {
        TextureView textureView;
        synchronized (this.lock) {
            if (this.pendingTexture != null) {
                // The older pending view stops reporting to this host before it is removed.
                this.pendingTexture.setSurfaceTextureListener(null);
            }
            textureView = this.pendingTexture;
            // The active view keeps its listener while pending, and activeTexture is cleared so a
            // new view can be created.
            this.pendingTexture = this.activeTexture;
            this.activeTexture = null;
        }
        if (textureView != null) {
            // The older pending view is removed after the 600 ms delay rather than at once.
            postRelease(textureView, false);
        }
    }

    public final Result<Bitmap> takeScreenshot() {
        synchronized (this.lock) {
            // Fails without allocating when no view is active or either dimension is zero or less.
            if (hasNoSize()) {
                return Result.failure(new AdError(ErrorCode.RESIZABLE_AD_VIDEO_VIEW_TAKE_SCREENSHOT_FAILED_NO_TEXTURE_VIEW));
            }
            Bitmap bitmap;
            try {
                // RGB_565 uses two bytes per pixel, so a 1280 by 720 view needs 1,843,200 bytes.
                Bitmap target = Bitmap.createBitmap(this.activeTexture.getWidth(), this.activeTexture.getHeight(), Bitmap.Config.RGB_565);
                bitmap = this.activeTexture.getBitmap(target);
            } catch (OutOfMemoryError e) {
                return Result.failure(new AdError(ErrorCode.RESIZABLE_AD_VIDEO_VIEW_TAKE_SCREENSHOT_FAILED_OUT_OF_MEMORY, null, e));
            } catch (Exception e) {
                return Result.failure(new AdError(ErrorCode.RESIZABLE_AD_VIDEO_VIEW_TAKE_SCREENSHOT_FAILED_OTHER_EXCEPTION, null, e));
            }
            // A null bitmap is reported as an unavailable surface.
            if (bitmap == null) {
                return Result.failure(new AdError(ErrorCode.RESIZABLE_AD_VIDEO_VIEW_TAKE_SCREENSHOT_FAILED_SURFACE_UNAVAILABLE));
            }
            return Result.success(bitmap);
        }
    }

    public final boolean hasActiveTexture() {
        synchronized (this.lock) {
            return this.activeTexture != null;
        }
    }

    private boolean hasNoSize() {
        // Callers hold the lock when they call this.
        return this.activeTexture == null || this.activeTexture.getWidth() <= 0 || this.activeTexture.getHeight() <= 0;
    }

    public final boolean isUnavailable() {
        synchronized (this.lock) {
            return hasNoSize();
        }
    }

    public final boolean hasSurface() {
        synchronized (this.lock) {
            return this.surface != null;
        }
    }
}
