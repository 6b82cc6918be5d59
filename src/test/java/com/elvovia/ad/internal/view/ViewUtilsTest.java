/*
 * Checks ViewUtils on a 100×100 ad view whose right 40 px are covered by a sibling added after it.
 * Once the window is made visible, the ad counts as on screen. Its uncovered rect is the left 60
 * px strip, and zero alpha on the root makes it count as off screen.
 */
package com.elvovia.ad.internal.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;

/** Viewability: whether an ad view is on screen, and how much of it no sibling covers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ViewUtilsTest {
    @Test
    public void adViewIsOnScreenWithTheUncoveredStripVisible() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        View ad = new View(activity);
        root.addView(ad, new FrameLayout.LayoutParams(100, 100));
        View cover = new View(activity);
        FrameLayout.LayoutParams right = new FrameLayout.LayoutParams(40, 100);
        // The cover spans x 60 to 100, over the ad's right 40 px.
        right.leftMargin = 60;
        root.addView(cover, right);
        activity.setContentView(root);
        // Robolectric leaves the window's visibility GONE; Android makes it VISIBLE once shown
        ReflectionHelpers.callInstanceMethod(root.getViewRootImpl(), "dispatchAppVisibility", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        // Runs the work that the visibility change posts.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ViewUtils.isViewOnScreen(activity, ad));
        Rect rect = new Rect();
        ad.getGlobalVisibleRect(rect);
        Rect visible = ViewUtils.computeVisibleRect(rect, ad, new HashSet<View>());
        // 100 minus the 40 covered leaves 60 px, at full height.
        assertEquals(new Rect(rect.left, rect.top, rect.left + 60, rect.bottom), visible);

        root.setAlpha(0f);
        // Alpha 0 on the parent hides the ad even though the ad's own alpha is still 1.
        assertFalse(ViewUtils.isViewOnScreen(activity, ad));
    }
}
