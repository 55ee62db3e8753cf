/*
 * Decides once per launch whether the settings theme applies, then styles the status bar, window,
 * toolbar and menu to match. onCreate stores the flag on the shared application object, based on
 * the launch action, so these hooks and any other activity read the same value through
 * isSettingsTheme. An intent with no action leaves the earlier flag as it was.
 */
package com.telmera.services.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.telmera.services.R;
import com.telmera.services.WikoApplication;
import com.telmera.services.helpers.SystemResources;

public abstract class AbstractCompatActivity extends AppCompatActivity {
    final private static String ACTION_SETTINGS = "com.telmera.support.settings";
    private SystemResources sysResources;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String action = intent.getAction();
        if (action != null) {
            // The match ignores case, and any other non-null action turns the theme off.
            getWikoApplication().setIsSettingsTheme(ACTION_SETTINGS.equalsIgnoreCase(action));
        }

        sysResources = new SystemResources(getApplicationContext(), getColor(R.color.colorAccent));

        // The status bar is always updated, in the settings or the default style, while the later
        // hooks restyle only in the settings case.
        sysResources.updateStatusBar(this, isSettingsTheme()
                ? SystemResources.ACTION_BAR_SETTINGS : SystemResources.ACTION_BAR_DEFAULT);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(isSettingsTheme()) {
            sysResources.updateStyle(this, SystemResources.ACTION_BAR_SETTINGS);
        }
    }

    @Override
    public void setSupportActionBar(@Nullable Toolbar toolbar) {
        if (isSettingsTheme()) {
            sysResources.updateToolbar(toolbar, SystemResources.ACTION_BAR_SETTINGS);
        }
        super.setSupportActionBar(toolbar);
    }

    @Override
    public boolean onCreateOptionsMenu(final  Menu menu) {
        if (isSettingsTheme()) {
            sysResources.updateMenu(menu, SystemResources.ACTION_BAR_SETTINGS);
        }

        return super.onCreateOptionsMenu(menu);
    }

    public WikoApplication getWikoApplication() {
        return (WikoApplication) getApplication();
    }

    public boolean isSettingsTheme() {
        return getWikoApplication().isSettingsTheme();
    }
}
