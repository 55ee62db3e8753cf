/*
 * Receives log-event broadcasts and forwards each one to the tracking library as a custom event.
 * It does so only when the token extra equals the token stored under the package-name extra and
 * the terms and conditions have been accepted. The stored tokens are those TokenHelper generates;
 * this class only reads them.
 */
package com.telmera.services.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.telmera.services.helpers.ServicesHelper;
import com.telmera.sharedpreferencesprovider.SharedPreferencesProvider;
import com.telmera.utils.LogUtil;
import com.telmera.wikotracking.TrackingUtils;

@SuppressWarnings("unused")
public class EventTrackerReceiver extends BroadcastReceiver {
    private static final String TAG = "EventTrackerReceiver";
    private static final String ACTION = "com.telmera.action.log_event";
    private Context mContext;
    private static final String EXTRA_TOKEN = "__TOKEN";
    private static final String EXTRA_PACKAGE_NAME = "__PACKAGE";
    private static final String EXTRA_EVENT_NAME = "__EVENT_NAME";


    public EventTrackerReceiver() {
        super();
    }

    public EventTrackerReceiver(Context context) {
        super();
        mContext = context;
        LogUtil.i(TAG, "Init EventTrackerReceiver");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // checkToken and logEvent reach preferences and helpers through mContext, so it is set
        // from the delivered context before either runs. This also covers the no-argument
        // constructor, which leaves it null.
        mContext = context;
        LogUtil.i(TAG, "Receive Log Event...");
        if (checkToken(intent)) {
            logEvent(intent);
        }
    }

    /**
     * Strips the token, package and event-name keys so only the sender's own parameters go out as
     * event data; the event name is read before those removals.
     */
    private void logEvent(Intent intent) {
        if (!ServicesHelper.termsAndConditionsAccepted(mContext, false)) {
            LogUtil.w(TAG, "Terms & Conditions not accepted: do not register the event!");
            return;
        }
        ServicesHelper.updateUser(mContext);
        String eventName = intent.getStringExtra(EXTRA_EVENT_NAME);
        Bundle extras = intent.getExtras();
        extras.remove(EXTRA_TOKEN);
        extras.remove(EXTRA_PACKAGE_NAME);
        extras.remove(EXTRA_EVENT_NAME);
        LogUtil.d(TAG, "Event name: [" + eventName + "] " + extras.toString());
        TrackingUtils.CustomEvent customEvent = new TrackingUtils.CustomEvent(eventName, extras);
        TrackingUtils.getInstance().logEventCustom(customEvent);
    }

    /**
     * True only when the intent has extras, both token and package name are non-empty, and the
     * value stored under that package name is non-empty and equal to the token, e.g. stored "abc="
     * and sent "abc=". A package with no stored value reads as "" and fails.
     */
    private boolean checkToken(Intent intent) {
        boolean match = false;
        if (intent != null && intent.getExtras() != null) {
            String token = intent.getStringExtra(EXTRA_TOKEN);
            if (TextUtils.isEmpty(token)) {
                LogUtil.e(TAG, "Token is null!");
                return false;
            }

            String packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
            if (TextUtils.isEmpty(packageName)) {
                LogUtil.e(TAG, "Package Name is null!");
                return false;
            }

            String prefValue = SharedPreferencesProvider.getInstance(mContext).getString(packageName, "");
            match = (!prefValue.isEmpty() && prefValue.equals(token));
            if (match) {
                LogUtil.i(TAG, "Tokens match!");
            } else {
                LogUtil.e(TAG, "Tokens does not match!");
            }
        }
        return match;
    }
}
