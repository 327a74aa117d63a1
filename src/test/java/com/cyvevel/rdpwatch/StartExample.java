/*
 * Records the launch path once instead of asserting anything: it builds MainActivity through its
 * full lifecycle, prints the window's texts and saves a rendered image. If the policy screen is
 * up, it accepts it, closes the tutorial dialog, waits until accountNote is filled, then shows and
 * captures the home page too.
 */
package com.cyvevel.rdpwatch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The program's start, with the stand-ins running: launches MainActivity as the launcher would,
 * prints the screen's texts and saves it as target/start.png, then agrees to the policy, reads the
 * tutorial and shows the home page (target/home.png). Run with: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @Test
    public void start() throws Exception {
        AppHarness app = new AppHarness();
        System.out.println("stand-in server at " + app.server.baseUrl());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling lets posted work finish so the first screen is complete before it is captured.
        shadowOf(Looper.getMainLooper()).idle();
        show(activity, "start");
        if (AppHarness.texts(activity).contains("同意并继续")) {
            AppHarness.click(activity, "同意并继续");
            Dialog tutorial = ShadowDialog.getLatestDialog();
            AppHarness.click(tutorial.getWindow().getDecorView(), "我知道了");
            // The home page is only shown once accountNote is non-empty.
            AppHarness.waitFor(() -> !activity.accountNote.isEmpty());
            activity.showHomePage();
            show(activity, "home");
        }
        app.server.stop();
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("---- " + name);
        AppHarness.texts(root).forEach(System.out::println);
        // The bitmap takes the decor view's laid-out size; a zero width or height makes
        // createBitmap throw, and drawing relies on the class's native graphics mode.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if target/
        // does not exist.
        File png = new File("target/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + png.getAbsolutePath());
    }
}
