/*
 * Every getter first calls has(), which turns away a null object, a null key, an absent key and a
 * JSON null, and only then uses the matching opt method, so none of them throws.
 */
package com.telmera.utils;

import org.json.JSONObject;

/**
 * Reads optional values from a JSONObject: a missing or null key gives the default.
 */
public class JSONUtils {

    public static String getString(JSONObject json, String key) {
        return getString(json, key, null);
    }

    public static String getString(JSONObject json, String key, String defaultValue) {
        return has(json, key) ? json.optString(key, defaultValue) : defaultValue;
    }

    public static boolean getBoolean(JSONObject json, String key) {
        return getBoolean(json, key, false);
    }

    public static boolean getBoolean(JSONObject json, String key, boolean defaultValue) {
        return has(json, key) ? json.optBoolean(key, defaultValue) : defaultValue;
    }

    public static long getLong(JSONObject json, String key) {
        // There is no caller default here: a missing key gives 0, and optLong also falls back to 0
        // for a value it can't read as a number.
        return has(json, key) ? json.optLong(key, 0) : 0;
    }

    private static boolean has(JSONObject json, String key) {
        return json != null && key != null && json.has(key) && !json.isNull(key);
    }
}
