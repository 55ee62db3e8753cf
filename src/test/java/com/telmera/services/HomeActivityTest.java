package com.telmera.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.telmera.services.activities.HomeActivity;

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
        mBackend.stop();
    }

    @Test
    public void launchFetchesTheConfigurationAndShowsTheCountrysEntries() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        HomeActivity activity = controller.get();
        assertTrue(AppDevice.idleUntil(() -> activity.findViewById(R.id.layout_faq) != null, 10000));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_faq).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_call).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_chat).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_shop).getVisibility());
    }
}
