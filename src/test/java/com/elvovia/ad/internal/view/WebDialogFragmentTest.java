/*
 * Opens WebDialogFragment on an activity and checks that its dialog shows a WebView with the
 * landing page. Back is sent straight to the WebView's key listener. With history behind it, the
 * first Back calls goBack and the dialog stays; the second Back closes it.
 */
package com.elvovia.ad.internal.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

/** The landing page opens in a full-screen web dialog; Back walks its history and closes it on the first page. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebDialogFragmentTest {
    @Test
    public void showsTheLandingPageAndBackClosesIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(WebDialogFragment.isActivityContext(activity));
        WebDialogFragment.show(activity, "http://127.0.0.1:8765/landing");
        // show goes through a fragment transaction, which runs once the looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment is found by the tag it was added with, its class name.
        WebDialogFragment fragment = (WebDialogFragment) activity.getFragmentManager().findFragmentByTag(WebDialogFragment.class.getName());
        Dialog dialog = fragment.getDialog();
        assertTrue(dialog.isShowing());
        // The WebView is the first child of the dialog's content view.
        WebView web = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1:8765/landing", shadowOf(web).getLastLoadedUrl());

        // Robolectric's WebView hands no keys to its OnKeyListener, which Android's does
        Field info = View.class.getDeclaredField("mListenerInfo");
        info.setAccessible(true);
        Object listeners = info.get(web);
        Field onKey = listeners.getClass().getDeclaredField("mOnKeyListener");
        onKey.setAccessible(true);
        View.OnKeyListener back = (View.OnKeyListener) onKey.get(listeners);
        // Robolectric's WebView keeps no history of its own: the landing page, then a link followed
        shadowOf(web).pushEntryToHistory("http://127.0.0.1:8765/landing");
        shadowOf(web).pushEntryToHistory("http://127.0.0.1:8765/next");
        // With two history entries, Back goes back one page instead of closing.
        back.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        // goBack was called once, and the dialog is still up.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(dialog.isShowing());
        back.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        // The second Back closes the dialog.
        assertFalse(dialog.isShowing());
    }
}
