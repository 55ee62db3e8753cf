/*
 * Static helpers for the clock in seconds, the device's country code and whether a package is
 * installed.
 */
package com.telmera.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

public class Utils {

    /**
     * Now in seconds, the unit of the backend's token expiry.
     */
    public static long getTimestampNow() {
        // Integer division truncates: 1234567 ms gives 1234 s.
        return System.currentTimeMillis() / 1000;
    }

    /**
     * The SIM's country, else the network's, else the locale's, in upper case.
     */
    public static String getUserCountry(Context context) {
        String country = null;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            country = tm.getSimCountryIso();
            // The network country is tried only when the SIM gives none and the phone type isn't
            // CDMA; for example, an empty SIM ISO on a GSM phone whose network reports "fr" gives
            // "FR".
            if (TextUtils.isEmpty(country) && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                country = tm.getNetworkCountryIso();
            }
        }
        if (TextUtils.isEmpty(country)) {
            // If the locale has no country either, the result is an empty string, never null.
            country = Locale.getDefault().getCountry();
        }
        return country.toUpperCase(Locale.ROOT);
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
