/*
 * Helpers for judging how much of a view can be seen. They cover removing a view from its parent,
 * rectangle area, the part of a rectangle left uncovered by overlapping siblings, and whether a
 * view is on a lit, unlocked screen with no transparent ancestor. computeVisibleRect handles one
 * level of the hierarchy per call and compares against sibling rectangles in global screen
 * coordinates.
 */
package com.elvovia.ad.internal.view;

import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.NonNull;

import java.util.Set;

public final class ViewUtils {

    private static float elevationOf(@NonNull View view) {
        // getZ exists only from Lollipop, so older devices treat every view as elevation 0 and
        // only child order decides stacking.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? 0 : view.getZ();
    }

    /**
     * Takes the view out of its parent, if it has one.
     */
    public static void removeFromParent(@NonNull View view) {
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }

    public static int area(@NonNull Rect rect) {
        // Height times width; the empty Rect(0,0,0,0) that computeVisibleRect starts from gives 0,
        // so any real strip replaces it.
        return (rect.bottom - rect.top) * (rect.right - rect.left);
    }

    // Shrink `parentRect` to the largest part that is not covered by the siblings
    // of `child` drawn above it. Views in `previousSiblings` are ignored.
    public static Rect computeVisibleRect(
        @NonNull Rect parentRect,
        @NonNull View child,
        @NonNull Set<View> previousSiblings) {
        ViewParent maybeParent = child.getParent();
        if (maybeParent == null || !(maybeParent instanceof ViewGroup) || previousSiblings.contains(maybeParent)) {
            return parentRect;
        } else {
            ViewGroup parent = (ViewGroup)maybeParent;
            // Becomes true once the loop reaches child, so for the rest of the loop it marks
            // siblings drawn after child.
            boolean covered = false;
            // A lower sibling never hides child. One of equal elevation hides it only when drawn
            // later, that is, after child in the list. A higher one hides it from any position.
            for (int i = 0; i < parent.getChildCount(); i++) {
                View sibling = parent.getChildAt(i);
                if (sibling == child) {
                    covered = true;
                } else if (!sibling.isShown()) {
                    continue;
                } else if (sibling.getAlpha() <= 0) {
                    continue;
                } else if (sibling instanceof ViewGroup && ((ViewGroup)sibling).getChildCount() == 0) {
                    continue;
                } else if (elevationOf(child) > elevationOf(sibling)) {
                    continue;
                } else if (elevationOf(child) == elevationOf(sibling) && !covered) {
                    continue;
                } else if (previousSiblings.contains(sibling)) {
                    continue;
                } else {
                    // skip if sibling doesn't overlap with child
                    Rect siblingRect = new Rect();
                    // parentRect is compared with the sibling's global visible rect, so it must be
                    // in screen coordinates; a sibling with no visible part is ignored.
                    if (sibling.getGlobalVisibleRect(siblingRect)) {
                        if (parentRect.right > siblingRect.left &&
                            parentRect.bottom > siblingRect.top &&
                            siblingRect.right > parentRect.left &&
                            siblingRect.bottom > parentRect.top) {

                            // keep the largest of the left, right, bottom or top parts left uncovered
                            Rect largest = new Rect(0, 0, 0, 0);
                            if (parentRect.left < siblingRect.left) {
                                largest = new Rect(parentRect.left, parentRect.top, siblingRect.left, parentRect.bottom);
                            }
                            if (siblingRect.right < parentRect.right) {
                                Rect tmpRect = new Rect(siblingRect.right, parentRect.top, parentRect.right, parentRect.bottom);
                                // Strict comparison keeps the earlier strip on ties, in the order
                                // left, right, bottom, top.
                                if (area(largest) < area(tmpRect)) {
                                    largest = tmpRect;
                                }
                            }
                            if (siblingRect.bottom < parentRect.bottom) {
                                Rect tmpRect = new Rect(parentRect.left, siblingRect.bottom, parentRect.right, parentRect.bottom);
                                if (area(largest) < area(tmpRect)) {
                                    largest = tmpRect;
                                }
                            }
                            if (parentRect.top < siblingRect.top) {
                                Rect tmpRect = new Rect(parentRect.left, parentRect.top, parentRect.right, siblingRect.top);
                                if (area(largest) < area(tmpRect)) {
                                    largest = tmpRect;
                                }
                            }
                            // Later siblings shrink this new rectangle further, so the result is
                            // one uncovered strip, not the exact uncovered area.
                            parentRect = largest;
                        }
                    }
                }
            }
            return parentRect;
        }
    }

    public static boolean isViewOnScreen(Context context, View view) {
        // Returns false at the first failing check: not shown, screen off, keyguard restricting
        // input, window not visible, then a transparent view on the way up.
        if (!view.isShown()) {
            return false;
        }
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        if (!pm.isScreenOn()) {
            return false;
        }
        KeyguardManager km = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
        if (km.inKeyguardRestrictedInputMode()) {
            return false;
        }
        if (view.getWindowVisibility() != View.VISIBLE) {
            return false;
        }
        Object parent = view;
        // Climbs while the parent is a View and stops at the first non-View parent; any ancestor
        // with alpha at or below 0 makes the view count as hidden.
        while (parent != null && parent instanceof View) {
            if (((View)parent).getAlpha() <= 0) {
                return false;
            }
            parent = ((View)parent).getParent();
        }
        return true;
    }
}
