/*
 * Static lookups that read the user's settings through SharedPreferencesProvider.getInstance, read
 * the IMEI from TelephonyManager, and push the user's country and custom build version to the
 * tracking singleton as custom keys.
 */
package com.telmera.services.helpers;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.telmera.sharedpreferencesprovider.SharedPreferencesProvider;
import com.telmera.utils.SoftwareUtils;
import com.telmera.utils.Utils;
import com.telmera.wikotracking.TrackingUtils;

/**
 * The user's details: e-mail and terms acceptance from the store that SharedPreferencesProvider
 * shares with the partner apps, IMEI from the platform.
 */
public class ServicesHelper {

    public static final String KEY_USER_EMAIL = "user_email";
    public static final String KEY_TERMS_AND_CONDITIONS = "terms_and_conditions_accepted";

    public static String getUserEmail(Context context) {
        return SharedPreferencesProvider.getInstance(context).getString(KEY_USER_EMAIL, null);
    }

    public static boolean termsAndConditionsAccepted(Context context) {
        return termsAndConditionsAccepted(context, false);
    }

    public static boolean termsAndConditionsAccepted(Context context, boolean defaultValue) {
        // The flag is stored as text; when nothing is stored, the default is turned into the same
        // text form.
        String value = SharedPreferencesProvider.getInstance(context)
                .getString(KEY_TERMS_AND_CONDITIONS, String.valueOf(defaultValue));
        // Only "true" in any letter case counts as accepted; for example "yes" or "1" reads as
        // false.
        return Boolean.parseBoolean(value);
    }

    /**
     * The device IMEI, or null when the platform refuses it.
     */
    public static String getUserIMEI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Any exception, such as the platform refusing access without the phone-state
            // permission, becomes null.
            return tm != null ? tm.getImei() : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static void updateUser(Context context) {
        TrackingUtils.getInstance().setCustomKeyValue("user_country", Utils.getUserCountry(context));
        TrackingUtils.getInstance().setCustomKeyValue("custom_build_version",
                SoftwareUtils.getCustomBuildVersion(context));
    }
}
