/*
 * Stand-in for Firebase Remote Config (the served firebase-config lacks the members the tracking
 * library calls). Defaults come from an XML defaults file or a map. No remote service can be
 * reached: fetch reads the values that would be published for the app from stubs/remote-config.json
 * (keys analytics_ratio, fetch_frequency; a missing file brings nothing new) and completes at once;
 * activateFetched makes them active, and getLong gives the active value, else the default.
 */
package com.google.firebase.remoteconfig;

import android.app.Application;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig sInstance;

    private static final File PUBLISHED = new File("stubs/remote-config.json");

    private final Map<String, String> mDefaults = new HashMap<>();
    private final Map<String, String> mFetched = new HashMap<>();
    private final Map<String, String> mActive = new HashMap<>();
    private FirebaseRemoteConfigSettings mSettings = new FirebaseRemoteConfigSettings.Builder().build();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseRemoteConfig();
        }
        return sInstance;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        mSettings = settings;
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo(mSettings);
    }

    /** Reads the key/value entries of an XML defaults resource of the running application. */
    public void setDefaults(int resourceId) {
        try {
            Application app = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            XmlResourceParser parser = app.getResources().getXml(resourceId);
            String tag = null;
            String key = null;
            for (int event = parser.getEventType(); event != XmlResourceParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlResourceParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlResourceParser.TEXT && "key".equals(tag)) {
                    key = parser.getText().trim();
                } else if (event == XmlResourceParser.TEXT && "value".equals(tag) && key != null) {
                    mDefaults.put(key, parser.getText().trim());
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Can't read the defaults " + resourceId, e);
        }
    }

    public void setDefaults(Map<String, Object> defaults) {
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            mDefaults.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
    }

    /** The active value, else the default, else 0. */
    public long getLong(String key) {
        String value = mActive.containsKey(key) ? mActive.get(key) : mDefaults.get(key);
        try {
            return value == null ? 0 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        if (!PUBLISHED.isFile()) {
            return Tasks.forResult(null);
        }
        try {
            JSONObject published = new JSONObject(new String(Files.readAllBytes(PUBLISHED.toPath()), StandardCharsets.UTF_8));
            for (Iterator<String> keys = published.keys(); keys.hasNext(); ) {
                String key = keys.next();
                mFetched.put(key, String.valueOf(published.get(key)));
            }
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /** Makes the fetched values active; false when no values were fetched. */
    public boolean activateFetched() {
        if (mFetched.isEmpty()) {
            return false;
        }
        mActive.putAll(mFetched);
        mFetched.clear();
        return true;
    }
}
