/*
 * Drives MovieView in an activity through its texture lifecycle. The poster and one more view are
 * added to the frame, showSafely adds a TextureView, a surface made available reaches the
 * listener, and stop drops it. A later stop removes the older TextureView 600 ms on, a destroyed
 * surface takes its view out at once, and reset clears what is left. The listener records the
 * surface and every setPlaying call in order.
 */
package com.elvovia.ad.internal.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ad.AdResource;
import com.elvovia.ad.internal.cache.CacheImageView;
import com.elvovia.ad.internal.cache.CacheManager;
import com.elvovia.ad.internal.cache.ImageLoader;
import com.elvovia.ad.internal.logger.Logger;
import com.elvovia.ad.internal.storage.StorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The movie view in an activity: poster, frame image, and the TextureView whose surface the
 * player draws on. Robolectric draws no TextureView, so the test tells its listener when the
 * surface comes and goes, as Android would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MovieViewTest {
    private Surface surface;
    /**
     * Every setPlaying value, in call order.
     */
    private final List<Boolean> playing = new ArrayList<>();

    private final MovieView.ViewListener listener = new MovieView.ViewListener() {
        @Override public void onSurface(@NonNull Surface s) { surface = s; }
        // Any error fails the test.
        @Override public void onError(@NonNull AdError error) { throw new AssertionError(error.toString()); }
        @Override public void setPlaying(boolean p) { playing.add(p); }
    };

    /**
     * Moves the main looper's virtual clock forward, running the tasks that fall due; idle(0) runs
     * only what is already due.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void showsPosterAndMovieSurfaceAndLetsOldTexturesGo() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        FrameLayout frame = new FrameLayout(activity);
        container.addView(frame);
        activity.setContentView(container);
        Logger logger = new Logger();
        ImageLoader images = new ImageLoader(logger, new CacheManager(new StorageManager(activity, logger)));
        MovieView view = new MovieView(activity, logger, listener, container, frame,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT),
                images, new AdResource("http://127.0.0.1/poster.png", false));
        // The spinner goes in the container, beside the frame, not inside it.
        assertSame(container, view.spinner.getParent());
        assertEquals(View.GONE, view.spinner.getVisibility());
        idle(0);
        // The poster image and one more child are added by posted work, so they appear only after
        // idling.
        assertEquals(2, frame.getChildCount());
        assertTrue(frame.getChildAt(0) instanceof CacheImageView);

        view.showSafely();
        view.showSafely();
        idle(0);
        // Two calls give one TextureView: 2 plus 1 children.
        assertEquals(3, frame.getChildCount());
        TextureView first = (TextureView) frame.getChildAt(2);
        // Only after this call does the view hold a surface and pass it to the listener.
        first.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 64, 48);
        assertNotNull(surface);
        assertTrue(view.textureHost.hasSurface());

        // stop keeps the last texture shown; the next stop lets it go 600 ms later
        view.stop();
        assertFalse(view.textureHost.hasSurface());
        // Showing again adds a second TextureView at index 3, while the first stays at 2.
        view.showSafely();
        idle(0);
        TextureView second = (TextureView) frame.getChildAt(3);
        view.stop();
        // At 599 ms the first texture is still attached; one more millisecond removes it.
        idle(599);
        assertSame(first, frame.getChildAt(2));
        idle(1);
        assertEquals(-1, frame.indexOfChild(first));

        // Android takes a live surface away: the player pauses to wait for a new one
        view.showSafely();
        idle(0);
        // The newest TextureView is the last child.
        TextureView third = (TextureView) frame.getChildAt(frame.getChildCount() - 1);
        third.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 64, 48);
        third.getSurfaceTextureListener().onSurfaceTextureDestroyed(new SurfaceTexture(0));
        idle(0);
        // Destroying the surface removes its view without waiting.
        assertEquals(-1, frame.indexOfChild(third));
        assertFalse(view.textureHost.hasSurface());
        // The whole setPlaying history of the test: three calls, in this order.
        assertEquals(Arrays.asList(false, false, true), playing);

        // reset removes the second texture too, leaving the poster and the other original child.
        view.reset();
        idle(0);
        assertEquals(-1, frame.indexOfChild(second));
        assertEquals(2, frame.getChildCount());
    }
}
