/*
 * Holds the Firebase Remote Config instance in a lazily created singleton, alongside two static
 * tuning values: the analytics sampling ratio (0 to 100) and the fetch frequency in hours.
 * getInstance must succeed before initRemote, because init is what sets the config field.
 * initRemote installs defaults, copies ratio and frequency from the config, and schedules through
 * Firebase JobDispatcher a one-off fetch and a recurring fetch, both run by RemoteConfigFetch.
 * startStrategy then switches analytics collection on or off by a random draw against the ratio. A
 * frequency change cancels the dispatcher's jobs and reschedules the periodic fetch with the new
 * window.
 */
package com.telmera.wikotracking;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Trigger;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.Map;
import java.util.Random;

class RemoteConfig {

    static final String ANALYTICS_RATIO = "analytics_ratio";
    static final String FETCH_FREQUENCY = "fetch_frequency";
    private static final String JOB_FETCH_FIREBASE_REMOTE_CONFIG = "job-fetch-firebase-remote-config";
    static final String JOB_FETCH_FIREBASE_REMOTE_CONFIG_INITIAL_FETCH = "job-initialfetch-firebase-remote-config";
    /**
     * Extras key through which RemoteConfigFetch learns which of the two jobs started it.
     */
    static final String ORDER_TYPE = "ORDER_TYPE";
    private static final String TAG = RemoteConfig.class.getName();
    static boolean isEnabled = false;
    private static RemoteConfig mInstance = null;
    private static FirebaseJobDispatcher sDispatcher;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    /**
     * Defaults until a config value replaces them: 24 hours between fetches, and a ratio of 100,
     * which enables every draw.
     */
    private static int frequency = 24;
    private static int ratio = 100;
    private static boolean activatedLogs = true;

    static int getFrequency() {

        return frequency;
    }

    private void init() throws Exception {
        try {
            Log.d(TAG, "initializing RemoteConfig ");
            mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            // Developer mode follows the debug flag; RemoteConfigFetch reads this setting to skip
            // the fetch cache.
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setDeveloperModeEnabled(TrackingUtils.mIsDebug)
                    .build();
            mFirebaseRemoteConfig.setConfigSettings(configSettings);
        } catch (Exception ex) {
            Log.w(TAG, " trouble with firebase RemoteConfig: " + ex.getMessage());
            throw ex;
        }

    }

    private RemoteConfig(Context context) throws Exception {
        sDispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        try {
            init();

        } catch (Exception ex) {
            throw ex;
        }

    }

    static int getRatio() {
        return ratio;
    }

    /**
     * The context is used only on the first call; later calls return the existing instance
     * whatever they pass. If construction throws, mInstance stays null and the next call tries
     * again.
     */
    static RemoteConfig getInstance(Context context) throws Exception {
        if (mInstance == null) {
            try {
                mInstance = new RemoteConfig(context);

            } catch (Exception ex) {
                ex.printStackTrace();
                throw ex;
            }

        }

        return mInstance;

    }

    public FirebaseRemoteConfig getFireBaseRemoteConfig() {

        return mFirebaseRemoteConfig;
    }


    /**
     * Returns true only for a changed value within 0..100; for example, 150 leaves ratio unchanged
     * and returns false, as does passing the current value.
     */
    static boolean setRatio(int newRatio) {
        boolean paramChanged = false;
        if (ratio == newRatio) {
            return paramChanged;
        }
        if ((newRatio >= 0) && (newRatio <= 100)) {
            ratio = newRatio;
            paramChanged = true;
        }
        return paramChanged;
    }

    static boolean isActivatedLogs() {
        return activatedLogs;
    }

    private void setActivatedLogs(boolean activated) {
        activatedLogs = activated;

    }

    /**
     * Records the flag and, when an analytics instance exists, applies it to collection.
     */
    private void setFirebaseEventActivated(boolean activated) {
        setActivatedLogs(activated);

        if (TrackingUtils.mFirebaseAnalytics != null) {
            TrackingUtils.mFirebaseAnalytics.setAnalyticsCollectionEnabled(activated);
        }
    }

    void initRemote(Context context) throws Exception {
       initRemote(context,null);
    }

        void initRemote(Context context, Map<String,Object> hashMapInConfig) throws Exception {
        if (hashMapInConfig == null) {
            // Without a map, defaults come from the XML resource; they apply until fetched values
            // are activated.
            mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);
        } else {
            mFirebaseRemoteConfig.setDefaults(hashMapInConfig);
        }

        try {
            // At this point updateConstantStrategy reads either the defaults or previously
            // activated values.
            RemoteConfig.getInstance(context).updateConstantStrategy();
            orderInitialfetch();
            orderPeriodicFetch();
        } catch (Exception ex) {
            throw ex;
        }

    }

    /**
     * setReplaceCurrent(true) replaces any pending job with the same tag, so repeated calls do not
     * stack one-off fetches.
     */
    private static void orderInitialfetch() {

        Log.w(TAG, "send request job scheduled" + JOB_FETCH_FIREBASE_REMOTE_CONFIG_INITIAL_FETCH);
        Bundle bundle = new Bundle();
        bundle.putString(ORDER_TYPE, JOB_FETCH_FIREBASE_REMOTE_CONFIG_INITIAL_FETCH);
        com.firebase.jobdispatcher.Job job = sDispatcher.newJobBuilder()
                .setExtras(bundle)
                .setConstraints(com.firebase.jobdispatcher.Constraint.ON_ANY_NETWORK)
                .setReplaceCurrent(true)
                .setService(RemoteConfigFetch.class)
                .setTag(JOB_FETCH_FIREBASE_REMOTE_CONFIG_INITIAL_FETCH)
                .build();

        int errorRetSchedule = sDispatcher.schedule(job);


        if (errorRetSchedule != FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS) {
            Log.d(TAG, "Remote Config Job Scheduled Error, result code : " + errorRetSchedule);
        }
    }


    private void orderPeriodicFetch() {

        Bundle bundle = new Bundle();
        bundle.putString(ORDER_TYPE, JOB_FETCH_FIREBASE_REMOTE_CONFIG);
        Log.d(TAG, "send request job scheduled" + JOB_FETCH_FIREBASE_REMOTE_CONFIG);


        int windowStart, windowStop;

        if (TrackingUtils.mIsDebug) {
            windowStart = 15;
            windowStop = 28;
        } else {
            windowStart = frequency * 60 * 60;
            // For example, frequency 24 gives a window of 86400 to 172799 seconds, that is, from
            // 24 hours up to one second short of 48 hours.
            windowStop = (frequency * 2) * 60 * 60 - 1;
        }


        // Without a dispatcher nothing is scheduled.
        if (sDispatcher == null) {
        } else {
            com.firebase.jobdispatcher.Job job = sDispatcher.newJobBuilder()
                    .setConstraints(com.firebase.jobdispatcher.Constraint.ON_ANY_NETWORK)
                    .setExtras(bundle)
                    .setRecurring(true)
                    .setReplaceCurrent(true)
                    .setTrigger(com.firebase.jobdispatcher.Trigger.executionWindow(windowStart, windowStop))
                    .setService(RemoteConfigFetch.class)
                    .setLifetime(com.firebase.jobdispatcher.Lifetime.FOREVER)
                    .setTag(JOB_FETCH_FIREBASE_REMOTE_CONFIG)
                    .build();

            int errorRetSchedule = sDispatcher.schedule(job);

            if (errorRetSchedule != FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS) {
                Log.d(TAG, "Remote Config Job Scheduled Error, result code : " + errorRetSchedule);
            }
        }

    }

    /**
     * Returns true when either the ratio or the frequency changed; callers use this to decide
     * whether to rerun the sampling draw.
     */
    boolean updateConstantStrategy() {
        boolean result = false;
        int newRatio;
        int newFrequency;
        boolean fetchedRatio;
        boolean fetchedFrequency;

        // Config longs are narrowed to int before validation.
        newRatio = (int) getFireBaseRemoteConfig().getLong(ANALYTICS_RATIO);
        newFrequency = (int) getFireBaseRemoteConfig().getLong(FETCH_FREQUENCY);


        fetchedRatio = setRatio(newRatio);

        fetchedFrequency = setFrequency(newFrequency);

        if (fetchedFrequency) {
            // cancelAll removes every job scheduled through the dispatcher, not only the periodic
            // one, before the periodic fetch is rescheduled.
            clearPeriodic();
            orderPeriodicFetch();
        }

        if (fetchedFrequency || fetchedRatio) {
            result = true;
        }

        return result;
    }

    /**
     * Accepts only values above 1; for example, 12 is stored and returns true, while 1, 0 or a
     * negative value returns false.
     */
    private static boolean setFrequency(int newFreq) {
        boolean returnValue = false;
        if (frequency == newFreq)
            return returnValue;
        if (newFreq > 1) {
            frequency = newFreq;
            returnValue = true;
        }

        return returnValue;
    }

    boolean startStrategy(Context context) throws Exception {
        boolean returnVal = false;
        Log.d(TAG, "startStrategy with ratio " + ratio);
        // Ratio 0 always disables collection and returns false, with no draw.
        if (ratio == 0) {
            if (context != null) {
                try {

                    RemoteConfig.getInstance(context).setFirebaseEventActivated(false);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else {

            returnVal = randomActivate(context);
        }

        return returnVal;
    }

    private boolean randomActivate(Context context) {
        // nextInt(100) gives 0..99 and the test is <, so ratio 100 always enables, and ratio 50
        // enables on 50 of the 100 draws.
        int random = new Random().nextInt(100);

        // With a null context the flag keeps its previous value, and that previous value is
        // returned.
        if (context != null) {
            setFirebaseEventActivated(random < ratio);
        }
        Log.d(TAG, "reandom result => ratio :" + ratio + " // activated : " + activatedLogs);
        return RemoteConfig.isActivatedLogs();
    }

    void clearPeriodic() {
        Log.d(TAG, "clear periodic fetching");
        if (sDispatcher != null) {

            sDispatcher.cancelAll();
        }
    }
}
