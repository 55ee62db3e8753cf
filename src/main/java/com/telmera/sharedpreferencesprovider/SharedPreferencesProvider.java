/*
 * Every value is stored and returned as a string. The provider path and the getInstance path both
 * go through the same private preferences file of the application context, so within the process a
 * write on either side is visible to reads on the other. Writes use apply, so they reach memory at
 * once and disk later. Selection, projection and sort arguments are ignored throughout.
 */
package com.telmera.sharedpreferencesprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Map;

/**
 * A ContentProvider over one shared-preferences file of string values: content://authority/key
 * reads, updates or deletes that key, content://authority reads all of them and insert writes
 * every key of the values given. getInstance(context) reads and writes the same file in process.
 */
public class SharedPreferencesProvider extends ContentProvider {

    public static final String PREFERENCES_NAME = "shared_preferences_provider";
    public static final String COLUMN_KEY = "key";
    public static final String COLUMN_VALUE = "value";

    private SharedPreferences mPreferences;

    /**
     * Returns a fresh, unattached provider object that only wraps the preferences; it never goes
     * through onCreate and has no provider context.
     */
    public static SharedPreferencesProvider getInstance(Context context) {
        SharedPreferencesProvider provider = new SharedPreferencesProvider();
        provider.mPreferences = preferences(context);
        return provider;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return mPreferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }

    @Override
    public boolean onCreate() {
        // Runs for the registered provider; the preferences are opened the same way getInstance
        // opens them.
        mPreferences = preferences(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{COLUMN_KEY, COLUMN_VALUE});
        String key = uri.getLastPathSegment();
        for (Map.Entry<String, ?> entry : mPreferences.getAll().entrySet()) {
            if (key == null || key.equals(entry.getKey())) {
                // String.valueOf turns non-string values into text and a null value into the text
                // null.
                cursor.addRow(new Object[]{entry.getKey(), String.valueOf(entry.getValue())});
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The URI's key is ignored: the keys of values decide what is written, and the same URI is
        // returned.
        update(uri, values, null, null);
        return uri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SharedPreferences.Editor editor = mPreferences.edit();
        for (String key : values.keySet()) {
            editor.putString(key, values.getAsString(key));
        }
        editor.apply();
        // The count is the number of values given, not the number of keys that changed.
        return values.size();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String key = uri.getLastPathSegment();
        // A missing key returns 0 and writes nothing; a present one is removed and counts as 1.
        if (key == null || !mPreferences.contains(key)) {
            return 0;
        }
        mPreferences.edit().remove(key).apply();
        return 1;
    }
}
