/*
 * Launches the home screen under Robolectric against a backend started for each test and checks
 * which entries it builds from the fetched or cached configuration. launch drives the activity
 * through setup, then runs the main looper until the FAQ entry exists or the no-configuration
 * error view is visible. Assertions therefore run only after the configuration has been handled
 * either way. The other tests cover the settings variant, the retry from the error view and the
 * activity or snackbar that each entry produces.
 */
package com.telmera.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.telmera.services.activities.HomeActivity;
import com.telmera.services.activities.WebActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import backend.BackendServer;

/** The home screen, its settings style and its entries. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BackendServer mBackend;

    @Before
    public void setUp() throws Exception {
        AppDevice.installSigningCertificate();
        mBackend = AppDevice.startBackend(new File(folder.getRoot(), "reviews.jsonl"), 3600);
    }

    @After
    public void tearDown() {
        // mBackend is null when laterLaunchWithoutBackendUsesTheCache has already stopped it.
        if (mBackend != null) mBackend.stop();
    }

    private static ActivityController<HomeActivity> launch(Intent intent) throws Exception {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        HomeActivity activity = controller.get();
        // The result is ignored, so a timeout shows up in the assertions that follow. The FAQ
        // entry exists only once a configuration is applied, while error_no_config_layout is
        // looked up without a null check and so has to be in the initial layout.
        AppDevice.idleUntil(() -> activity.findViewById(R.id.layout_faq) != null
                || activity.findViewById(R.id.error_no_config_layout).getVisibility() == View.VISIBLE, 10000);
        return controller;
    }

    private static HomeActivity launchHome() throws Exception {
        // This is the launcher intent; the settings test uses its own action.
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
    }

    @Test
    public void launchFetchesTheConfigurationAndShowsTheCountrysEntries() throws Exception {
        // Which entries are visible follows the configuration served for the device's country:
        // FAQ, call and contact here, but neither chat nor shop.
        HomeActivity activity = launchHome();
        assertNotNull(activity.findViewById(R.id.app_bar));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_faq).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_call).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.contactus_section_title).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_chat).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_shop).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.shop_section_title).getVisibility());
    }

    @Test
    public void laterLaunchWithoutBackendUsesTheCache() throws Exception {
        // A first full lifecycle with the backend running leaves a cached configuration. A plain
        // MAIN intent without the launcher category reaches the same screen.
        launch(new Intent(Intent.ACTION_MAIN)).pause().stop().destroy();
        mBackend.stop();
        // Nulled so that tearDown doesn't stop it a second time.
        mBackend = null;
        HomeActivity activity = launchHome();
        assertNotNull(activity.findViewById(R.id.layout_faq));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_email).getVisibility());
    }

    @Test
    public void withNeitherBackendNorCacheTheErrorViewShowsAndTryAgainRetries() throws Exception {
        mBackend.stop();
        HomeActivity activity = launchHome();
        assertNull(activity.findViewById(R.id.layout_faq));
        View error = activity.findViewById(R.id.error_no_config_layout);
        assertEquals(View.VISIBLE, error.getVisibility());

        // The backend is started again on the same port before tryAgain, which is called directly
        // with the error view as its View argument, as a click would call it.
        mBackend = AppDevice.startBackend(new File(folder.getRoot(), "reviews.jsonl"), 3600);
        activity.tryAgain(error);
        assertTrue(AppDevice.idleUntil(() -> activity.findViewById(R.id.layout_faq) != null, 10000));
    }

    @Test
    public void settingsActionUsesTheSettingsLayout() throws Exception {
        // This action selects the settings theme: there is no app_bar, and the support action bar
        // is titled Support instead.
        HomeActivity activity = launch(new Intent("com.telmera.support.settings")).get();
        assertTrue(activity.isSettingsTheme());
        assertNull(activity.findViewById(R.id.app_bar));
        assertEquals("Support", activity.getSupportActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_faq).getVisibility());
    }

    @Test
    public void webEntriesOpenWebActivityWithTheConfiguredUrlAndTitle() throws Exception {
        HomeActivity activity = launchHome();
        activity.findViewById(R.id.layout_faq).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://support.example.com/faq", started.getStringExtra(WebActivity.EXTRA_URL));
        // The title is passed as a string resource id, not as text.
        assertEquals(R.string.frequently_asked_questions, started.getIntExtra(WebActivity.EXTRA_TITLE, 0));

        // The form entry opens its ticket URL the same way.
        activity.findViewById(R.id.layout_form).performClick();
        assertEquals("https://support.example.com/ticket",
                shadowOf(activity).getNextStartedActivity().getStringExtra(WebActivity.EXTRA_URL));
    }

    @Test
    public void offlineEntriesShowASnackbarAndOpenNothing() throws Exception {
        HomeActivity activity = launchHome();
        // The device goes offline only after launch, so the configuration is already on screen
        // when the clicks reach the connectivity check.
        AppDevice.setOnline(false);
        activity.findViewById(R.id.layout_user_guide).performClick();
        activity.findViewById(R.id.layout_chat).performClick();
        // An always-false condition just runs the looper for about 200 ms, which gives the
        // snackbar time to appear.
        AppDevice.idleUntil(() -> false, 200);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(AppDevice.showsText(activity.getWindow().getDecorView(), "No internet connection"));
    }

    @Test
    public void callOpensTheDialerAndMailAChooser() throws Exception {
        HomeActivity activity = launchHome();
        activity.findViewById(R.id.layout_call).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number, and the address below, come from the configuration.
        assertEquals("tel:+15550100", dial.getDataString());

        activity.findViewById(R.id.layout_email).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent sits in the chooser's EXTRA_INTENT, and its HTML body carries the device
        // information.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:support@example.com", mail.getDataString());
        assertEquals("Support request", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_HTML_TEXT).contains("Device information"));
    }

    @Test
    public void chatOnlineDoesNothing() throws Exception {
        HomeActivity activity = launchHome();
        // layout_chat is GONE in this configuration, yet performClick still runs its listener.
        // Online, that listener starts nothing and shows no snackbar.
        activity.findViewById(R.id.layout_chat).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(AppDevice.showsText(activity.getWindow().getDecorView(), "No internet connection"));
    }
}
