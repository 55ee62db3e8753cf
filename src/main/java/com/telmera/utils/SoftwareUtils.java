/*
 * Reads a system property by reflection on android.os.SystemProperties, calling its static
 * get(key, default) with an empty default. A null result or any reflection failure, such as a
 * missing class or method, gives an empty string, so callers never get null.
 */
package com.telmera.utils;

import android.content.Context;

public class SoftwareUtils {

    private static final String PROPERTY_CUSTOM_BUILD_VERSION = "ro.custom.build.version";

    /**
     * The OS's custom build version system property, empty when unset.
     */
    public static String getCustomBuildVersion(Context context) {
        try {
            Object value = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class, String.class)
                    .invoke(null, PROPERTY_CUSTOM_BUILD_VERSION, "");
            return value != null ? value.toString() : "";
        } catch (Exception e) {
            LogUtil.e("SoftwareUtils", "getCustomBuildVersion: ", e);
            return "";
        }
    }
}
