/*
 * Runs as a Robolectric JUnit test that prints instead of asserting. It starts the local HTTPS
 * backend with a token lifetime of 3600, builds HomeActivity from one of two intents, and waits
 * for the home entries or the error view. It then prints the entries' visibility and draws the
 * window into target/home-screen.png. Everything after the backend starts sits in try, so the
 * backend is stopped even when a wait or a draw throws.
 */
package com.telmera.services;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.telmera.services.activities.HomeActivity;
import com.telmera.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import backend.BackendServer;

/**
 * The app's start on its host, Robolectric: the backend stand-in on this machine, the launcher
 * intent (or, with -Dsettings=true, the settings action) to HomeActivity, then which home entries
 * show and a PNG of the screen. Not a test: the README's start command selects it by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * The views whose visibility is printed, in this order. Each line shows the id's resource
     * entry name, so it reads as layout_call, not as a number.
     */
    private static final int[] ENTRIES = {R.id.layout_faq, R.id.layout_user_guide, R.id.layout_call,
            R.id.layout_chat, R.id.layout_email, R.id.layout_form, R.id.layout_review, R.id.layout_shop};

    @Test
    public void start() throws Exception {
        AppDevice.installSigningCertificate();
        BackendServer backend = AppDevice.startBackend(new File("target/reviews.jsonl"), 3600);
        try {
            // Boolean.getBoolean reads the JVM system property settings and is true only for the
            // text "true" in any case. An unset or other value gives the launcher intent.
            Intent intent = Boolean.getBoolean("settings")
                    ? new Intent("com.telmera.support.settings")
                    : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            // setup() takes the activity through create, start, resume and visible, so its views
            // exist once this returns.
            HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
            // The error layout is dereferenced without a null check, so it must exist in the
            // inflated layout whenever layout_faq does not.
            AppDevice.idleUntil(() -> activity.findViewById(R.id.layout_faq) != null
                    || activity.findViewById(R.id.error_no_config_layout).getVisibility() == View.VISIBLE, 20000);
            // The condition never turns true, so this always uses its whole allowance of 1000.
            // Pending main-looper work gets that long to run before the views are read.
            AppDevice.idleUntil(() -> false, 1000);

            System.out.println("== Home screen (" + (Boolean.getBoolean("settings") ? "settings" : "launcher")
                    + " style), country " + Utils.getUserCountry(activity));
            // Uses the same test as the wait: with no layout_faq view, only the error case is
            // printed.
            if (activity.findViewById(R.id.layout_faq) == null) {
                System.out.println("   no configuration: the error view with 'try again' shows");
            } else {
                for (int id : ENTRIES) {
                    boolean shown = activity.findViewById(id).getVisibility() == View.VISIBLE;
                    System.out.println("   " + (shown ? "shown   " : "hidden  ") + activity.getResources().getResourceEntryName(id));
                }
            }
            View root = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size. createBitmap throws if either side
            // is 0, and NATIVE graphics mode is what lets draw put real pixels into it.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/home-screen.png").getAbsoluteFile();
            try (OutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== Screen saved to " + png);
        } finally {
            backend.stop();
        }
    }
}
