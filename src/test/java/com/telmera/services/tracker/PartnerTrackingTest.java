/*
 * Checks how a partner package gets a token and then uses it. installPartner registers PARTNER in
 * the shadow package manager with one signature. Creating TokenProvider should then store a token
 * in SharedPreferencesProvider under the package name, which token() reads back directly. A
 * log_event broadcast counts as logged only if an Answers log line holds the converted event name
 * and its parameter.
 */
package com.telmera.services.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.telmera.services.AppDevice;
import com.telmera.services.helpers.ServicesHelper;
import com.telmera.sharedpreferencesprovider.SharedPreferencesProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Partner tokens and the events partners log with them. */
@RunWith(RobolectricTestRunner.class)
public class PartnerTrackingTest {

    /**
     * Serves both as the package name and as the preference key under which its token is stored.
     */
    private static final String PARTNER = "com.telmera.partner.launcher";

    private static void installPartner(byte[] certificate) {
        PackageInfo info = new PackageInfo();
        info.packageName = PARTNER;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PARTNER;
        // The only difference between the accepted and the refused partner is these certificate
        // bytes. One test passes the certificate AppDevice gives for app_signing.pem, the other
        // four arbitrary bytes.
        info.signatures = new Signature[]{new Signature(certificate)};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static String token() {
        // Null when no token was stored for the partner.
        return SharedPreferencesProvider.getInstance(RuntimeEnvironment.getApplication()).getString(PARTNER, null);
    }

    @Test
    public void tokenProviderGivesTheSignedPartnerAStableToken() throws Exception {
        installPartner(AppDevice.certificate("app_signing.pem"));
        TokenProvider provider = Robolectric.buildContentProvider(TokenProvider.class).create().get();
        String token = token();
        assertNotNull(token);

        // A second provider creation must keep the stored token rather than replace it.
        Robolectric.buildContentProvider(TokenProvider.class).create();
        assertEquals(token, token());

        // The query path ends in the package name, and column 1 of the first row holds the same
        // token.
        Cursor cursor = provider.query(Uri.parse("content://com.telmera.services.tokenprovider/" + PARTNER),
                null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals(token, cursor.getString(1));
    }

    @Test
    public void partnerWithAnotherSignatureGetsNoToken() {
        // The provider still gets created with these bytes, but it must store nothing.
        installPartner(new byte[]{1, 2, 3, 4});
        Robolectric.buildContentProvider(TokenProvider.class).create();
        assertNull(token());
    }

    private static boolean sendEvent(Application app, String token) {
        // The logs are cleared first, so a match can only come from this broadcast.
        ShadowLog.clear();
        app.sendBroadcast(new Intent("com.telmera.action.log_event")
                .putExtra("__TOKEN", token).putExtra("__PACKAGE", PARTNER)
                .putExtra("__EVENT_NAME", "Open Launcher").putExtra("screen", "home"));
        // Runs the main looper so the receiver handles the broadcast before the logs are read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowLog.getLogsForTag("Answers").stream()
                .anyMatch(log -> log.msg.contains("name=open_launcher") && log.msg.contains("screen=home"));
    }

    @Test
    public void receiverLogsAPartnersEventOnlyWithItsTokenAndTheTermsAccepted() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferencesProvider store = SharedPreferencesProvider.getInstance(app);
        // The terms flag is the string "true", not a boolean. It is stored before app.onCreate()
        // is called by hand, and the partner's token is stored afterwards.
        store.putString(ServicesHelper.KEY_TERMS_AND_CONDITIONS, "true");
        app.onCreate();
        store.putString(PARTNER, "partner-token");

        // A wrong token is refused first, so the success that follows is due to the token alone.
        assertFalse(sendEvent(app, "another-token"));
        assertTrue(sendEvent(app, "partner-token"));

        // Turning the flag to "false" after startup must stop logging even with the right token.
        // The flag is therefore read when each event arrives, not only at onCreate.
        store.putString(ServicesHelper.KEY_TERMS_AND_CONDITIONS, "false");
        assertFalse(sendEvent(app, "partner-token"));
    }
}
