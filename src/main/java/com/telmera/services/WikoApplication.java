package com.telmera.services;

import android.app.Application;

import com.telmera.services.helpers.ServicesHelper;
import com.telmera.wikotracking.TrackingUtils;

/**
 * Holds the settings-theme flag that the activities share, and starts tracking once the user has
 * accepted the terms.
 */
public class WikoApplication extends Application {

    private boolean mIsSettingsTheme = false;

    @Override
    public void onCreate() {
        super.onCreate();
        TrackingUtils.getInstance().init(this);
        if (ServicesHelper.termsAndConditionsAccepted(this)) {
            TrackingUtils.getInstance().setFabricHasEnabled(true);
            TrackingUtils.getInstance().setFirebaseHasEnabled(this, true);
        }
    }

    public boolean isSettingsTheme() {
        return mIsSettingsTheme;
    }

    public void setIsSettingsTheme(boolean isSettingsTheme) {
        mIsSettingsTheme = isSettingsTheme;
    }
}
