/*
 * Tests TrackingUtils and RemoteConfig through what they write to Robolectric's ShadowLog under
 * the tags Answers, Crashlytics and FirebaseJobDispatcher. The main looper is run before each look
 * at the logs. Each test switches the tracker's enable flags itself. MethodSorters.NAME_ASCENDING
 * runs crashReportsCarryTheCustomKeys first and userPropertiesNeedFirebaseEnabled last.
 */
package com.telmera.wikotracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.telmera.services.AppDevice;
import com.telmera.services.R;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import io.fabric.sdk.android.Fabric;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The tracking library as the app uses it. Remote Config keeps its state across tests, as
 * the app keeps it across screens, so the fetched values are activated last.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrackingUtilsTest {

    /**
     * Idles the main looper so posted log calls land, then looks for the text anywhere in a
     * message under the tag. String.valueOf turns a null message into "null" instead of throwing.
     */
    private static boolean logged(String tag, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> String.valueOf(log.msg).contains(text));
    }

    @Test
    public void eventsReachTheTrackerOnlyWhileItIsEnabled() {
        TrackingUtils tracking = TrackingUtils.getInstance();
        Map<Integer, String> params = new HashMap<>();
        params.put(R.string.tag_param_redirection, "faq");

        tracking.setFabricHasEnabled(false);
        tracking.logEventCustom(new TrackingUtils.CustomEvent(R.string.tag_event_open_webpage, params));
        // With tracking disabled, the event must leave no Answers log.
        assertFalse(logged("Answers", "open_webpage"));

        tracking.setFabricHasEnabled(true);
        // The map must be empty after a logged event, as checked below, so it is filled again
        // before this call.
        params.put(R.string.tag_param_redirection, "faq");
        tracking.logEventCustom(new TrackingUtils.CustomEvent(R.string.tag_event_open_webpage, params));
        // The logged text wraps the event name and each parameter as key=value inside
        // CustomEvent{...}.
        assertTrue(logged("Answers", "CustomEvent{name=open_webpage, redirection=faq}"));
        assertTrue(params.isEmpty());
    }

    @Test
    public void crashReportsCarryTheCustomKeys() throws Exception {
        TrackingUtils tracking = TrackingUtils.getInstance();
        // a key set before Fabric is up waits for it (an earlier test may have started it)
        Field initialized = Fabric.class.getDeclaredField("sInitialized");
        initialized.setAccessible(true);
        // The field is private and static, so it is opened with setAccessible and set with a null
        // instance.
        initialized.set(null, false);
        tracking.setCustomKeyValue("user_country", "FR");
        // The key must not reach the Crashlytics log yet.
        assertFalse(logged("Crashlytics", "setString user_country=FR"));

        tracking.setFabricHasEnabled(true);
        tracking.logException(new IllegalStateException("boom"));
        // Once tracking is enabled and an exception is logged, the waiting key is written, and the
        // exception appears with its throwable.
        assertTrue(logged("Crashlytics", "setString user_country=FR"));
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").stream()
                .anyMatch(log -> log.throwable != null && "boom".equals(log.throwable.getMessage())));
    }

    @Test
    public void formatKeyMakesLowerSnakeCase() {
        // Worked cases: spaces and hyphens become underscores, userAge splits before the capital
        // into user_age, case is lowered, outer spaces are trimmed, and null gives null.
        assertEquals("sign_up", TrackingUtils.DataSet.formatKey("Sign Up"));
        assertEquals("my_key", TrackingUtils.DataSet.formatKey("my key"));
        assertEquals("user_age", TrackingUtils.DataSet.formatKey("userAge"));
        assertEquals("my_key", TrackingUtils.DataSet.formatKey("My_Key"));
        assertEquals("a_b", TrackingUtils.DataSet.formatKey(" a-b "));
        assertNull(TrackingUtils.DataSet.formatKey(null));
    }

    @Test
    public void userPropertiesNeedFirebaseEnabled() {
        Application app = RuntimeEnvironment.getApplication();
        TrackingUtils tracking = TrackingUtils.getInstance();
        tracking.setFirebaseHasEnabled(app, false);
        // The setters report whether the property was set, and they return false while Firebase
        // tracking is off.
        assertFalse(tracking.setUserAge(30));

        tracking.setFirebaseHasEnabled(app, true);
        assertTrue(tracking.setUserAge(30));
        assertTrue(tracking.setUserGender(1));
        assertTrue(tracking.setUserBirthday(new Date(0)));
        // Date(0) is the epoch. A null birthday is refused even while tracking is enabled.
        assertFalse(tracking.setUserBirthday(null));
    }

    @Test
    public void remoteConfigTakesValidValuesKeepsInvalidOnesAndSchedulesItsJobs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Frequency 12 and ratio 50. The recurring job's trigger window then runs from 43200 s,
        // which is 12 h, up to 86399 s, one second short of twice that.
        TrackingUtils.setRemoteConfig(app, true, 12, 50);
        assertTrue(TrackingUtils.isRemoteConfigEnabled());
        assertEquals(50, TrackingUtils.getRemoteConfigRatio());
        assertEquals(12, RemoteConfig.getFrequency());
        assertTrue(logged("FirebaseJobDispatcher", "schedule job-initialfetch-firebase-remote-config"));
        assertTrue(logged("FirebaseJobDispatcher", "schedule job-fetch-firebase-remote-config service=RemoteConfigFetch recurring=true trigger=43200..86399s"));

        Map<String, Object> invalid = new HashMap<>();
        invalid.put(RemoteConfig.FETCH_FREQUENCY, 1);
        invalid.put(RemoteConfig.ANALYTICS_RATIO, 150);
        // Frequency 1 and ratio 150 are rejected, so the earlier 12 and 50 stay.
        RemoteConfig.getInstance(app).initRemote(app, invalid);
        assertEquals(50, TrackingUtils.getRemoteConfigRatio());
        assertEquals(12, RemoteConfig.getFrequency());

        // Turning remote config off cancels every scheduled job, which is logged as cancelAll.
        TrackingUtils.setRemoteConfig(app, false);
        assertFalse(TrackingUtils.isRemoteConfigEnabled());
        assertTrue(logged("FirebaseJobDispatcher", "cancelAll"));

        // out-of-range values fall back to res/xml/remote_config_defaults
        TrackingUtils.setRemoteConfig(app, true, 0, 0);
        // The rejected map above kept the previous values, but zeros passed here reset to 100 and
        // 24 rather than keeping 12 and 50.
        assertEquals(100, TrackingUtils.getRemoteConfigRatio());
        assertEquals(24, RemoteConfig.getFrequency());
    }

    @Test
    public void scheduledFetchBringsThePublishedRatioAndFrequency() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TrackingUtils.getInstance().setFirebaseHasEnabled(app, true);
        // what setRemoteConfig(app, true) does, even when an earlier test left the strategy on
        TrackingUtils.setRemoteConfig(app, true, 0, 0);

        // Advances the looper by the current frequency plus one second. With the defaults set just
        // above, that is 24 h and 1 s, past the start of the recurring job's window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(RemoteConfig.getFrequency()).plusSeconds(1));
        shadowOf(app).getNextStartedService(); // the initial fetch, due at once
        // The periodic job's intent is the second started service, after the initial fetch.
        Intent periodic = shadowOf(app).getNextStartedService();
        assertEquals(RemoteConfigFetch.class.getName(), periodic.getComponent().getClassName());
        // Robolectric records started services without running them, so the service is built from
        // that intent and started by hand with start id 1.
        Robolectric.buildService(RemoteConfigFetch.class, periodic).create().startCommand(0, 1);

        // the values published in stubs/remote-config.json, not the defaults (100, 24)
        assertTrue(AppDevice.idleUntil(() -> TrackingUtils.getRemoteConfigRatio() == 40, 5000));
        // The frequency is checked only after the ratio has changed, so both come from the same
        // fetch.
        assertEquals(6, RemoteConfig.getFrequency());
    }
}
