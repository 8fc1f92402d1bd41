/*
 * Runs the app's cold start under Robolectric with native graphics. WovnTestRig starts the SDK
 * before any activity exists. The test then builds whatever activity the manifest launches and
 * waits for it to start MainActivity. Finally it builds that screen, renders its window to a PNG
 * and prints the site URL and every visible text.
 */
package com.galtarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import io.selmelor.wovnapp.WovnTestRig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start: the stand-in translation server running and WovnInitProvider created, then
 * the manifest's LAUNCHER activity started and followed to MainActivity; writes target/screen.png
 * and prints the visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void launcherOpensTheMainScreen() throws Exception {
        // try-with-resources closes the rig even when an assertion fails.
        try (WovnTestRig rig = new WovnTestRig()) {
            rig.startSdk();
            start();
        }
    }

    @SuppressWarnings("unchecked")
    private void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Written to the same "SharedPref" file before the first activity exists. commit() writes
        // synchronously, so the value is already stored when the activity reads it.
        app.getSharedPreferences("SharedPref", Context.MODE_PRIVATE).edit().putBoolean("menuH", true).commit();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class name is taken from the launch intent, so the test follows whatever activity
        // the manifest marks as launcher.
        Activity splash = Robolectric.buildActivity((Class<Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup().get();
        Intent next = null;
        // Polls up to 50 times at 100 ms, about five seconds in all, because the next activity is
        // not started during setup. If none appears, next stays null and the assertion below
        // throws.
        for (int i = 0; i < 50 && next == null; i++) {
            Thread.sleep(100);
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("canStart", false));

        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Runs the tasks posted to the main looper so that layout and pending work finish before
        // drawing.
        shadowOf(Looper.getMainLooper()).idle();
        View screen = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so it covers the whole window.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
        System.out.println("site: " + shadowOf((WebView) main.findViewById(R.id.web_view)).getLastLoadedUrl());
        printTexts(screen);
    }

    private static void printTexts(View view) {
        // isShown() also checks ancestors, so a hidden view cuts off its whole subtree. Empty
        // TextViews are not printed either.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
