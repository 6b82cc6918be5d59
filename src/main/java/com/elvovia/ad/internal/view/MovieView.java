/*
 * Builds and drives the view layer for movie playback: a spinner in the container and, inside the
 * frame, an optional initial image, an ImageView for still frames and, once attachMovieView runs,
 * the texture view from MovieTextureHost. Frame additions are posted to the main looper in call
 * order, so later views stack above earlier ones. Surface events from the texture host are
 * forwarded to the ViewListener, while stop, reset and showFrame drive the host.
 */
package com.elvovia.ad.internal.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.LoadingSpinnerView;
import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ad.AdResource;
import com.elvovia.ad.internal.cache.ImageLoader;
import com.elvovia.ad.internal.logger.Logger;
import com.elvovia.ad.internal.movie.MovieTextureHost;
import com.elvovia.ad.internal.util.Result;

// Hosts the movie player's views and a spinner inside the given frame
public class MovieView implements MovieTextureHost.MovieSurfaceCallback {

    public interface ViewListener {
        void onSurface(@NonNull Surface surface);
        void onError(@NonNull AdError error);
        void setPlaying(boolean playing);
    }

    @NonNull
    public final Logger logger;

    @NonNull
    private final ViewListener listener;

    @NonNull
    public final ViewGroup container;

    @NonNull
    private final FrameLayout frame;

    @NonNull
    private final FrameLayout.LayoutParams frameParams;

    @NonNull
    public final MovieTextureHost textureHost;

    @NonNull
    public final Handler handler;

    @NonNull
    private final ImageView imageView;

    @NonNull
    final LoadingSpinnerView spinner;

    public MovieView(
        @NonNull Context context,
        @NonNull Logger logger,
        @NonNull ViewListener listener,
        @NonNull ViewGroup container,
        @NonNull FrameLayout frame,
        @NonNull FrameLayout.LayoutParams frameParams,
        @NonNull ImageLoader imageLoader,
        @Nullable AdResource initialImage) {
        this.logger = logger;
        this.listener = listener;
        this.container = container;
        this.frame = frame;
        this.frameParams = frameParams;
        this.textureHost = new MovieTextureHost(context, this, logger);
        // Main-thread handler; every frame addition and hideSpinner go through it, so they run on
        // the UI thread whatever thread calls them.
        this.handler = new Handler(Looper.getMainLooper());
        this.spinner = new LoadingSpinnerView(context);
        // Unlike the frame views, the spinner is added to the container at once on the calling
        // thread and starts hidden.
        container.addView(spinner, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        spinner.setVisibility(View.GONE);
        if (initialImage != null) {
            View initialImageView = imageLoader.createImageView(context, initialImage);
            this.addToFrame(initialImageView);
        }
        // For showing frame
        this.imageView = new ImageView(context);
        // Posted after the initial image, so this ImageView sits above it and a frame shown by
        // showFrame covers it.
        this.addToFrame(this.imageView);
    }

    private void addToFrame(@NonNull final View view) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                MovieView.this.frame.addView(view, MovieView.this.frameParams);
            }
        });
    }

    @Override
    public final void onSurfaceRelease(boolean surfaceDestroyed) {
        // Passes the host's surfaceDestroyed flag on unchanged as the playing state.
        this.listener.setPlaying(surfaceDestroyed);
    }

    @Override
    public final void onSurfaceReady(@NonNull Surface surface) {
        this.listener.onSurface(surface);
    }

    public final void attachMovieView() {
        View textureView = this.textureHost.createTextureView();
        if (textureView != null) {
            // Skipped when the host returns no view; otherwise the texture view is posted last and
            // lies above both image views.
            this.addToFrame(textureView);
        }
    }

    public final void stop() {
        this.textureHost.swapTextures();
        this.textureHost.releaseSurface(false);
    }

    public final void reset() {
        this.textureHost.releaseSurface(false);
        this.textureHost.detachActive();
        this.textureHost.detachPending();
    }

    public final void showFrame() {
        // Does nothing while textureHost reports unavailable. A failed screenshot is reported to
        // the listener.
        if (this.textureHost.isUnavailable()) return;
        Result<Bitmap> frameImageResult = this.textureHost.takeScreenshot();
        if (frameImageResult.success) {
            // Set directly rather than posted, so showFrame must be called on the main thread, as
            // Android requires for view changes.
            this.imageView.setImageBitmap(frameImageResult.value);
        } else {
            this.listener.onError(frameImageResult.error);
        }
    }

    public final void hideSpinner() {
        this.handler.post(new Runnable() { public void run() {
            spinner.setVisibility(View.GONE);
        }});
    }

    public final void showSafely() {
        // Any Throwable from creating or posting the texture view is logged and swallowed, so a
        // failure leaves the frame without a movie view instead of reaching the caller.
        try {
            this.attachMovieView();
        } catch (Throwable e) {
            this.logger.logThrowable(e);
        }
    }

}
