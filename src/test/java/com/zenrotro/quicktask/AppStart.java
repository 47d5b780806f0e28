/*
 * Resolves an activity class from a system property, starts it under Robolectric with a launcher
 * intent, then walks the window's view tree to print the visible text and draws the same tree into
 * a bitmap that is saved as a PNG. Native graphics mode makes the drawing produce real pixels.
 */
package com.zenrotro.quicktask;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts one screen of the app the way the launcher does (MainActivity unless -Dactivity names
 * another activity of com.zenrotro.quicktask.ui), prints the text it shows and writes a PNG of it
 * to target/NAME.png. Not part of the test suite: the README's start command runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // A name containing a dot is taken as fully qualified; otherwise it is prefixed, so
        // TileListActivity becomes com.zenrotro.quicktask.ui.TileListActivity. An unknown name
        // makes Class.forName throw and ends the run.
        final String name = System.getProperty("activity", "MainActivity");
        final Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(
                name.contains(".") ? name : "com.zenrotro.quicktask.ui." + name);
        final Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.zenrotro.quicktask", type.getName());
        final Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        // Lets posted work run, so the printed text and the picture show the settled screen.
        shadowOf(Looper.getMainLooper()).idle();

        final View root = activity.getWindow().getDecorView();
        System.out.println("== " + type.getSimpleName() + ": " + activity.getTitle());
        print(root);

        // Uses the decor view's size after setup; a zero width or height makes createBitmap throw.
        final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if the target
        // directory is missing.
        final File png = new File("target", type.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth first in parent-then-child order. A view that is not VISIBLE hides its
     * whole subtree, and empty texts are not printed.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
