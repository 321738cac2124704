/*
 * Resolves a class from a system property, shows it in an app started by AppHost under
 * Robolectric, then reads the visible screen both as text and as a PNG. The class is resolved
 * before the host starts, so an unknown name fails with nothing to stop, and host.stop() runs in a
 * finally block once the host is up. SIMs are inserted only after the host has started.
 * collectText walks the decor view recursively and gathers the text printed to standard output.
 */
package com.miui.networkassistant.host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miui.networkassistant.ui.base.UniversalFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (README): starts the app under Robolectric with the host part, shows a
 * screen, prints its visible text and writes target/start-NAME.png. The system property start
 * names an activity, or a fragment to show in UniversalFragmentActivity (a leading dot stands for
 * com.miui.networkassistant); without it the launcher activity, MainActivity, is started. The
 * property sims puts SIM cards with the given subscriber ids (comma-separated) into the slots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    private static final String PACKAGE = "com.miui.networkassistant";
    private static final String LAUNCHER = ".ui.MainActivity";

    @Test
    public void start() throws Exception {
        String name = System.getProperty("start", "");
        // Only a leading dot is replaced: ".ui.MainActivity" becomes
        // "com.miui.networkassistant.ui.MainActivity", while a fully qualified name passes through
        // unchanged.
        String className = (name.isEmpty() ? LAUNCHER : name).replaceFirst("^\\.", PACKAGE + ".");
        Class<?> target = Class.forName(className);
        AppHost host = AppHost.start();
        String sims = System.getProperty("sims", "");
        if (!sims.isEmpty()) {
            AppHost.insertSims(sims.split(","));
        }
        try {
            // Only android.app.Fragment subclasses take the fragment path; any other class must be
            // an Activity, or asSubclass throws ClassCastException.
            boolean isFragment = Fragment.class.isAssignableFrom(target);
            Class<? extends Activity> activityClass = isFragment ? UniversalFragmentActivity.class
                    : target.asSubclass(Activity.class);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), activityClass);
            if (isFragment) {
                // The fragment is named by its resolved class name, never by the short dotted
                // form.
                intent.putExtra(UniversalFragmentActivity.EXTRA_FRAGMENT_NAME, className);
            }
            // setup() drives the activity through create, start, resume and becoming visible, so
            // the decor view is attached and laid out.
            Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
            // Runs the tasks posted during setup, so content posted after resume is on screen
            // before it is read or drawn.
            shadowOf(Looper.getMainLooper()).idle();
            View decor = activity.getWindow().getDecorView();
            StringBuilder text = new StringBuilder();
            collectText(decor, text);
            System.out.println("Start: " + className + "\n" + text);
            // The bitmap takes the decor view's laid-out size; a zero width or height makes
            // createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // The name uses the simple class name, e.g. start-MainActivity.png; the path is
            // relative to the working directory, and FileOutputStream throws if target does not
            // exist.
            File png = new File("target", "start-" + target.getSimpleName() + ".png");
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Start: wrote " + png.getAbsolutePath());
            assertTrue(png.length() > 0);
        } finally {
            host.stop();
        }
    }

    /**
     * Walks the tree depth-first in child order, adding each non-empty TextView (buttons included)
     * as an indented line. An invisible or detached view ends the walk for its whole subtree,
     * because isShown also checks the ancestors.
     */
    private static void collectText(View view, StringBuilder text) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
