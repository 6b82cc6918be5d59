/*
 * Runs the app the way its launcher would: starts the local server, resets and starts WorkManager,
 * then builds the manifest's launcher activity and takes it to the resumed state. It polls the
 * main looper for up to 10 s until a map fragment has markers. It then prints every visible text,
 * each marker and the texts of open dialogs. Last, it draws the screen into target/screen.png,
 * with each open dialog laid over a dimmed background.
 */
package com.lanrelia.disaster;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import localserver.LocalServer;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command: brings up the local server replacements, then runs the app as Android
 * would, the manifest's Application and its launcher activity. It prints the texts the screen shows
 * (and the markers on the map, which the map stand-in does not draw) and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    @AfterClass
    public static void stopServer() {
        // Runs once, after all tests in the class.
        LocalServer.stop();
    }

    @Test
    public void start() throws Exception {
        LocalServer.start();
        // Done before the activity is built, so WorkManager is ready when the app first uses it.
        AndroidHost.startWorkManager();
        // The launch intent names this app's launcher activity, whose class is then loaded by
        // name.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() takes the activity through create, start and resume.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        List<GoogleMap> maps = new ArrayList<GoogleMap>();
        // Only a FragmentActivity's support fragments are searched; each SupportMapFragment adds
        // its GoogleMap to maps when ready.
        if (activity instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (fragment instanceof SupportMapFragment) {
                    ((SupportMapFragment) fragment).getMapAsync(maps::add);
                }
            }
        }
        // the spots come from the local server on a worker thread
        long end = System.currentTimeMillis() + 10000;
        // Each round runs the main looper's due tasks and sleeps 20 ms of real time for worker
        // threads. It stops once the first map has markers; with no map at all, it runs the full
        // 10 s.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end && (maps.isEmpty() || maps.get(0).getMarkers().isEmpty()));

        View screen = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getName() + " under " + activity.getApplication().getClass().getName());
        List<String> texts = new ArrayList<String>();
        collectTexts(screen, texts);
        for (GoogleMap map : maps) {
            for (Marker marker : map.getMarkers()) {
                // Each marker becomes a line such as "[marker] title (snippet)".
                texts.add("[marker] " + marker.getTitle() + " (" + marker.getSnippet() + ")");
            }
        }
        List<View> dialogs = new ArrayList<View>();
        // The shown list keeps dialogs that were dismissed, so only those still showing are taken.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                texts.add("[dialog]");
                collectTexts(dialog.getWindow().getDecorView(), texts);
                dialogs.add(dialog.getWindow().getDecorView());
            }
        }
        for (String text : texts) {
            System.out.println(text);
        }
        // Fails if neither the screen nor any dialog showed text.
        assertFalse(texts.isEmpty());

        // The bitmap is the size of the decor view.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        for (View dialog : dialogs) {
            // dialogs are windows of their own: lay each out over the screen, centred
            int margin = screen.getWidth() / 12;
            dialog.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth() - 2 * margin, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(screen.getHeight() - 2 * margin, View.MeasureSpec.AT_MOST));
            dialog.layout(0, 0, dialog.getMeasuredWidth(), dialog.getMeasuredHeight());
            canvas.save();
            // Dims the canvas under each dialog with half-opaque black.
            canvas.drawARGB(0x80, 0, 0, 0);
            // Shifting by the margin centres the dialog across; the top offset centres it by its
            // measured height.
            canvas.translate(margin, (screen.getHeight() - dialog.getMeasuredHeight()) / 2f);
            dialog.draw(canvas);
            canvas.restore();
        }
        // A relative path, so the file lands under the working directory.
        File file = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 makes no difference.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getPath());
    }

    /** Texts of the views that are shown, in drawing order; edit fields show their hint when empty. */
    private static void collectTexts(View view, List<String> texts) {
        // A view that isn't VISIBLE is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText();
            // An empty edit field gives its hint in brackets, such as "[hint]".
            if (text.length() == 0 && view instanceof EditText && textView.getHint() != null) {
                text = "[" + textView.getHint() + "]";
            }
            if (text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are visited depth first, in index order.
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
