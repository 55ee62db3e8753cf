/* Stand-in for the Crashlytics kit (not served): what it gets is written to android.util.Log under "Crashlytics". */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException", throwable);
    }

    public static void setString(String key, String value) {
        Log.i(TAG, "setString " + key + "=" + value);
    }

    @Override
    public String toString() {
        return TAG;
    }
}
