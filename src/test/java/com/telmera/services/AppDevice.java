package com.telmera.services;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * The device's part, for the start and the tests: the app's signing certificate, the backend
 * stand-in on the port of backend_url, and waiting on the main looper.
 */
public final class AppDevice {

    private AppDevice() {
    }

    public static byte[] certificate(String pemFile) throws Exception {
        String pem = new String(Files.readAllBytes(new File(BackendServer.DIRECTORY, pemFile).toPath()));
        return Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
    }

    /** Gives the app package the certificate an installed APK would have. */
    public static Application installSigningCertificate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[]{new Signature(certificate("app_signing.pem"))};
        return app;
    }

    public static BackendServer startBackend(File reviews, long tokenLifetimeSeconds) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendServer server = new BackendServer(new File(BackendServer.DIRECTORY, "backend-data.json"),
                reviews, tokenLifetimeSeconds);
        server.start(Uri.parse(app.getString(R.string.backend_url)).getPort());
        return server;
    }

    /** Switches the device's network on (Wi-Fi) or off. */
    public static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(
                null, ConnectivityManager.TYPE_WIFI, 0, true, true) : null);
    }

    /** Whether a TextView under root shows the text (a snackbar's, say). */
    public static boolean showsText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (showsText(((ViewGroup) root).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Runs the main looper (its clock too) until the condition holds; false after the timeout. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
