/*
 * Reads its title and address from the intent that started it and hands the loading to the
 * fragment declared in its layout, which it drives through reload, openInChrome and goBack. The
 * fragment receives the toolbar's progress bar during onCreate, before any menu action can reach
 * it.
 */
package com.telmera.services.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.telmera.services.R;

/**
 * Shows a web page in WebActivityFragment under a toolbar titled with the string resource of
 * EXTRA_TITLE; the menu reloads it or opens it in the browser, and back goes back in its history
 * first.
 */
public class WebActivity extends AbstractCompatActivity {

    public static final String EXTRA_TITLE = "EXTRA_TITLE";
    public static final String EXTRA_URL = "EXTRA_URL";

    private WebActivityFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        // 0 is the default when the extra is absent, so the activity then keeps whatever title it
        // already has.
        int title = getIntent().getIntExtra(EXTRA_TITLE, 0);
        if (title != 0) {
            setTitle(title);
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The fragment comes from the inflated layout, so it exists as soon as setContentView
        // returns.
        mFragment = (WebActivityFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_web);
        mFragment.setProgressbar(findViewById(R.id.toolbar_progress_bar));
    }

    public String getURL() {
        // Null when the intent carries no EXTRA_URL.
        return getIntent().getStringExtra(EXTRA_URL);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_web, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_reload) {
            mFragment.reload();
            return true;
        }
        if (id == R.id.action_open_browser) {
            mFragment.openInChrome();
            return true;
        }
        // Up finishes this activity instead of navigating to a parent.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // goBack answers false when there is no earlier page, and only then does back leave the
        // activity.
        if (!mFragment.goBack()) {
            super.onBackPressed();
        }
    }
}
