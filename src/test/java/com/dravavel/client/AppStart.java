/*
 * Starts a StubServer on a free port, and the api.base.url system property points the app at it.
 * Then it registers every provider from the package info and builds the launcher activity with the
 * real launch intent. It idles the main looper so queued work runs, then prints the visible view
 * tree and draws it into a 480×800 PNG. The server is stopped in finally whatever happens before.
 */
package com.dravavel.client;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host here (not a test: it asserts nothing). It starts the
 * backend replacement, points the app at it, sets up the manifest's providers, launches the
 * launcher activity as Android does and prints what the screen shows, with a screenshot in target/.
 * Run: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Port 0 lets the server pick a free port, which is read back through server.port().
        StubServer server = StubServer.start(0);
        // Set before any activity starts, so the app's first requests already reach the stub.
        System.setProperty("api.base.url", "http://127.0.0.1:" + server.port());
        try {
            Context app = RuntimeEnvironment.getApplication();
            // Each provider is instantiated by class name and registered under its authority, as
            // Android does at process start.
            for (ProviderInfo p : app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.setupContentProvider(Class.forName(p.name).asSubclass(android.content.ContentProvider.class), p.authority);
            }
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            android.app.Activity activity = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(android.app.Activity.class), launch).setup().get();
            // Runs work posted during startup, such as handler messages and network answers
            // already queued, before the screen is read.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            System.out.println("App at " + server.port() + ", screen " + activity.getClass().getSimpleName() + ":");
            View root = activity.getWindow().getDecorView();
            print(root);
            // A screenshot failure is only reported, so the printed tree stands and the server is
            // still stopped.
            try {
                Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
                // An exact 480×800 measure and layout give the decor view the bitmap's size to
                // draw into.
                root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                root.layout(0, 0, 480, 800);
                root.draw(new Canvas(bitmap));
                File png = new File("target/start-screen.png");
                try (FileOutputStream out = new FileOutputStream(png)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("Screenshot: " + png.getAbsolutePath());
            } catch (Throwable e) {
                System.out.println("No screenshot: " + e);
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Walks the visible tree depth first; a view that is not VISIBLE is skipped together with all
     * its children. TextViews, including EditTexts and Buttons, print their text, or the hint in
     * brackets when the text is empty. Other views print only when clickable and given an id.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            // getResourceEntryName needs a real id, so a view without one prints an empty name.
            String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
            System.out.println("  " + view.getClass().getSimpleName() + " " + id + ": "
                    + (t.getText().length() > 0 ? t.getText() : "(" + t.getHint() + ")"));
        } else if (view.isClickable() && view.getId() != View.NO_ID) {
            System.out.println("  " + view.getClass().getSimpleName() + " " + view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
