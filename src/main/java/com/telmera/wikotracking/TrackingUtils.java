/*
 * Routes app telemetry to Firebase Analytics and to Fabric's Crashlytics and Answers through one
 * lazily created singleton. Callers first pass an Application to init, then switch each tracker
 * on. Switching on creates the SDK instance and sets the static flags that every logging path
 * checks. Each logEvent method builds a Firebase Bundle and a matching Answers event from the same
 * input and hands them to logFirebaseEvent and logAnswersEvent, which drop the event when that
 * tracker is off; Answers events also obey the RemoteConfig switch. Crashlytics custom keys wait
 * on a stack until Fabric is initialized, and the nested types normalise names with
 * DataSet.formatKey.
 */
package com.telmera.wikotracking;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.AnswersEvent;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.InviteEvent;
import com.crashlytics.android.answers.LoginEvent;
import com.crashlytics.android.answers.RatingEvent;
import com.crashlytics.android.answers.SearchEvent;
import com.crashlytics.android.answers.ShareEvent;
import com.crashlytics.android.answers.SignUpEvent;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Stack;

/***
 * This class compiles multiple third party trackers (Firebase, Fabric)
 * easily accessible in a most simple way.
 */
public class TrackingUtils {

    /**
     * Read by logDebug, logError and logWarning; while false they print nothing, and the exception
     * methods skip printStackTrace.
     */
    static boolean mIsDebug = false;

    /**
     * Set only by setFabricHasEnabled; logAnswersEvent drops every Answers event while this is
     * false.
     */
    private static boolean mFabricEnabled = false;
    /**
     * Set only by setFirebaseHasEnabled; logFirebaseEvent, setCurrentScreen and the user property
     * setters do nothing while this is false.
     */
    private static boolean mFirebaseEnabled = false;

    private final static String TAG = "TrackingUtils";

    /**
     * Created on first getInstance call; the static getString returns null until it exists.
     */
    private static TrackingUtils mInstance;
    /**
     * Set only by init. While it is null, both setFabricHasEnabled and setFirebaseHasEnabled
     * return before changing any flag.
     */
    private WeakReference<Application> mApplication;
    /**
     * When non-null and different from the running app's package, getStringResource reads string
     * IDs from this package's resources.
     */
    private String mPackageName = null;
    /**
     * Cache of the other package's Resources, loaded on first lookup and reset by setPackageName.
     */
    private Resources mResources = null;
    /**
     * Custom key/value pairs waiting for Fabric; popCustomString empties it newest first.
     */
    private Stack<Pair<String, String>> pendingStringSet = new Stack<>();

    public enum AppVersion {
        LAUNCHER("launcher_version"),
        SLP("slp_version"),
        OTHER("other_version");
        /**
         * Used as the Crashlytics key name that logExceptionWithVersion writes the version string
         * under.
         */
        private final String state;

        AppVersion(String state) {
            this.state = state;
        }
    }

    private TrackingUtils() {

    }

    /**
     * Not synchronized; the first call creates the instance that the static helpers and nested
     * types rely on.
     */
    public static TrackingUtils getInstance() {
        if (mInstance == null) {
            mInstance = new TrackingUtils();
        }
        return mInstance;
    }

    /**
     * Enable/Disable the tracking remote strategy.
     *
     * @param context       application context
     * @param isEnabledFlag flag enable or disable strategy parsing techniques.
     */
    public static void setRemoteConfig(Context context, boolean isEnabledFlag) {
        // Returns when the flag already matches. Otherwise it passes frequency and ratio of 0,
        // which always selects the else branch below, so the defaults built in initRemote(context)
        // are used.
        if (RemoteConfig.isEnabled == isEnabledFlag) return;
        setRemoteConfig(context, isEnabledFlag, 0, 0);
    }

    /**
     * Enable/Disable the tracking remote strategy.
     *
     * @param context        application context
     * @param isEnabledFlag  flag enable or disable strategy parsing techniques.
     * @param frequencyHours interval between two strategy calls
     * @param ratioPercent   percentage of people on the sample to accept to send their activity.
     */
    public static void setRemoteConfig(Context context, boolean isEnabledFlag, int frequencyHours,
                                       int ratioPercent) {
        try {
            // Custom defaults apply only for a frequency of at least 2 hours and a ratio from 1 to
            // 100. For example (12, 50) takes this branch, while (1, 50) or (12, 0) falls through
            // to the default path.
            if (frequencyHours > 1
                    && (ratioPercent > 0 && ratioPercent <= 100)) {
                Map<String, Object> defaultConfig = new HashMap<>();
                defaultConfig.put(RemoteConfig.FETCH_FREQUENCY, frequencyHours);
                defaultConfig.put(RemoteConfig.ANALYTICS_RATIO, ratioPercent);
                // In this branch a false flag changes nothing: isEnabled keeps its value and no
                // periodic work is cleared.
                if (isEnabledFlag) {
                    RemoteConfig.isEnabled = true;
                    RemoteConfig.getInstance(context).initRemote(context, defaultConfig);
                }
            } else {
                if (isEnabledFlag) {
                    RemoteConfig.isEnabled = true;
                    RemoteConfig.getInstance(context).initRemote(context);
                }

                // Turning the strategy off clears the periodic fetch, so no more strategy calls
                // are scheduled.
                if (!isEnabledFlag) {
                    RemoteConfig.isEnabled = false;
                    RemoteConfig.getInstance(context).clearPeriodic();
                }
            }
        } catch (Exception e) {
            // Errors are printed and also reported through logException, which sends them only
            // when Fabric is already initialized.
            e.printStackTrace();
            TrackingUtils.getInstance().logException(e);
        }
    }

    /**
     * Check if the strategy has enabled logs tracking
     *
     * @return true if remote config if enabled
     */
    public static boolean isRemoteConfigEnabled() {
        return RemoteConfig.isEnabled;
    }

    public boolean isRemoteConfigAllowLogs() {
        return RemoteConfig.isActivatedLogs();
    }

    public static int getRemoteConfigRatio() {
        return RemoteConfig.getRatio();
    }

    /**
     * Only keeps a weak reference; neither SDK starts here. A null app prints a stack trace but
     * throws nothing, so later setters return early.
     */
    public void init(Application app) {
        if (app != null) {
            mApplication = new WeakReference<Application>(app);
            logDebug("Initialize Wiko Tracking...");
        } else {
            new Exception(
                    "Please initialize the library with TrackingUtils.getInstance(Application app);")
                    .printStackTrace();
        }
    }

    /**
     * Called on every setFabricHasEnabled call, including calls that disable Fabric.
     */
    private void initFabric(Application app) {
        if (app != null) {
            Fabric.with(app, new Crashlytics());
        }
    }

    private void initFirebase(Application app) {
        if (app != null) {
            // Created once and kept in the shared static field; later calls reuse it.
            if (mFirebaseAnalytics == null) {
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(app);
            }
        }
    }

    /**
     * @param enabled enabled state
     * @deprecated use setFabricHasEnabled or setFirebaseHasEnabled instead.
     */
    @Deprecated
    public void setHasEnabled(Context context, boolean enabled) {
        // Passes the same flag to both trackers, so it has the same effect as calling the two
        // setters in turn.
        Log.d(TAG, "setHasEnbaled : " + enabled);
        setFabricHasEnabled(enabled);
        setFirebaseHasEnabled(context, enabled);
    }

    /**
     * Enable or disable Fabric tracking (send/not send log)
     *
     * @param enabled enabled state
     */
    public void setFabricHasEnabled(boolean enabled) {
        // Returns before the flag update, so calling this before init leaves mFabricEnabled as it
        // was.
        if (mApplication == null) {
            return;
        }
        if (mInstance != null) {
            mInstance.initFabric(mApplication.get());
        }
        logDebug("set FabricHasEnabled enable= " + enabled);
        // Keys queued before Fabric finished starting are flushed 3 seconds later on the main
        // thread, but only if Fabric reports itself initialized by then; otherwise they stay
        // queued until the next flush.
        if (enabled) {
            new Handler(Looper.getMainLooper())
                    .postDelayed(
                            new Runnable() {
                                public void run() {
                                    if (Fabric.isInitialized()) {
                                        popCustomString();
                                    }
                                }
                            },
                            3000); // Delay of 3 seconds (to wait for Fabric init)
        }
        // The flag changes at once, before the delayed flush runs.
        mFabricEnabled = enabled;
    }

    /**
     * Enable or disable Firebase tracking (send/not send log)
     *
     * @param enabled enabled state
     */
    public void setFirebaseHasEnabled(Context context, boolean enabled) {
        if (mApplication == null) {
            return;
        }
        if (mInstance != null && mApplication != null) {
            mInstance.initFirebase(mApplication.get());
        }

        // Remote Config Strategy
        try {
            // The sampling strategy starts only when the ratio is strictly between 0 and 100. For
            // example, 50 starts it, while 100 (everyone sampled) and 0 skip it.
            if (RemoteConfig.isEnabled && (RemoteConfig.getInstance(context).getRatio() < 100)) {
                if (RemoteConfig.getInstance(context).getRatio() > 0) {
                    RemoteConfig.getInstance(context).startStrategy(context);
                }
            }
        } catch (Exception e) {
            TrackingUtils.getInstance().logException(e);
            e.printStackTrace();
        }

        // While the remote strategy is on, the collection switch is left to it, and only the local
        // flag below is updated.
        if (!RemoteConfig.isEnabled) {
            if (mFirebaseAnalytics != null) {
                mFirebaseAnalytics.setAnalyticsCollectionEnabled(enabled);
                logDebug("set Firebase has enabled: " + enabled);
            }
        }
        // Set even when the Firebase instance could not be created; logFirebaseEvent still checks
        // for a null instance.
        mFirebaseEnabled = enabled;
    }

    /**
     * Set Custom String
     */
    public void setCustomKeyValue(String key, String value) {
        // Pairs are queued before sending so values set before Fabric is ready are not lost. They
        // are sent at once when Fabric is ready, else later by the delayed task in
        // setFabricHasEnabled or by logException.
        Pair<String, String> customString = new Pair<>(key, value);
        // Because the queue is a stack, a key queued twice is popped newer value first, so the
        // older value is sent last.
        this.pendingStringSet.push(customString);

        if (Fabric.isInitialized()) {
            popCustomString();
        }

        // Unlike logDebug, this Log.d call runs whether or not debug mode is on.
        Log.d(TAG, "set " + key + " " + value);
    }

    /**
     * Get if there is any tracking mechanism enabled.
     *
     * @return true if at least one tracker is enabled.
     */
    public static boolean isLogEnabled() {
        // True when either flag is set; used only in the text of log messages in this class.
        return mFabricEnabled || mFirebaseEnabled;
    }

    /**
     * Get has Firebase enabled or not
     *
     * @return true if enabled
     */
    public static boolean isFirebaseEnabled() {
        return mFirebaseEnabled;
    }

    ///////////////////////////////////////////////////////////////////////////
    // DEBUG MODE
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Check, print and dump all exception logs.
     *
     * @param isDebugMode debug mode state
     */
    public void setDebugMode(boolean isDebugMode) {
        // The message is printed only when the new value is true, because logDebug checks the flag
        // just set.
        mIsDebug = isDebugMode;
        logDebug("Debug Mode: " + mIsDebug);
    }

    /**
     * Clearing the cached Resources makes the next getStringResource call load resources for the
     * new package.
     */
    public void setPackageName(String packageName) {
        mPackageName = packageName;
        mResources = null;
    }

    ///////////////////////////////////////////////////////////////////////////
    // LOG CRASH REPORT LIB
    ///////////////////////////////////////////////////////////////////////////

    public void logException(Exception ex) {
        // Does nothing for a null exception or before Fabric is initialized, and it does not check
        // mFabricEnabled.
        if (ex != null) {
            if (Fabric.isInitialized()) {
                // Queued keys are flushed first so they are attached to this report.
                popCustomString();
                Crashlytics.logException(ex);

                if (mIsDebug) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Drains the whole stack, newest pair first, and writes each one with Crashlytics.setString;
     * it is only called after Fabric.isInitialized() is checked.
     */
    private void popCustomString() {
        while (!this.pendingStringSet.empty()) {
            Pair<String, String> pendingString = this.pendingStringSet.pop();
            Crashlytics.setString(pendingString.first, pendingString.second);
            Log.d(TAG, "pop Crashlytics.setString :" + pendingString.first + " " + pendingString.second);
        }
    }

    public void logExceptionWithVersion(Exception ex, AppVersion appVersion, String s) {
        if (ex != null) {
            if (Fabric.isInitialized()) {
                popCustomString();
                // The version string is written after the queued keys, under the enum's key, for
                // example "launcher_version".
                Crashlytics.setString(appVersion.state, s);
                Crashlytics.logException(ex);

                if (mIsDebug) {
                    ex.printStackTrace();
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // LOG EVENTS
    ///////////////////////////////////////////////////////////////////////////

    public void logEventJoinGroup(int groupId) {
        // Firebase always gets the group ID, while Answers gets it only when it is positive, so a
        // group ID of 0 reaches Firebase alone.
        Bundle bundle = new Bundle();
        bundle.putInt(FirebaseAnalytics.Param.GROUP_ID, groupId);
        logFirebaseEvent(FirebaseAnalytics.Event.JOIN_GROUP, bundle);

        com.crashlytics.android.answers.CustomEvent event =
                new com.crashlytics.android.answers.CustomEvent(FirebaseAnalytics.Event.JOIN_GROUP);
        if (groupId > 0) event.putCustomAttribute(FirebaseAnalytics.Param.GROUP_ID, groupId);
        logAnswersEvent(event);
    }

    public void logEventLogin(String method, boolean isSuccess) {
        Bundle bundle = new Bundle();
        // A null method makes formatKey return null, so isValidBundle rejects the bundle and the
        // login event goes to Firebase with no parameters.
        bundle.putString(FirebaseAnalytics.Param.METHOD, DataSet.formatKey(method));

        logFirebaseEvent(FirebaseAnalytics.Event.LOGIN, bundle);

        LoginEvent event = new LoginEvent();
        if (method != null) {
            event.putMethod(method);
        }
        event.putSuccess(isSuccess);
        logAnswersEvent(event);
    }

    /**
     * The item must be non-null; each null field is left out of both events.
     */
    public void logEventPresentOffer(Offer item) {
        Bundle bundle = new Bundle();
        if (item.id != null) bundle.putString(FirebaseAnalytics.Param.ITEM_ID, item.id);
        if (item.name != null) bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, item.name);
        if (item.category != null)
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, item.category);

        logFirebaseEvent(FirebaseAnalytics.Event.PRESENT_OFFER, bundle);

        com.crashlytics.android.answers.CustomEvent event =
                new com.crashlytics.android.answers.CustomEvent(
                        FirebaseAnalytics.Event.PRESENT_OFFER);
        if (item.id != null) event.putCustomAttribute(FirebaseAnalytics.Param.ITEM_ID, item.id);
        if (item.name != null)
            event.putCustomAttribute(FirebaseAnalytics.Param.ITEM_NAME, item.name);
        if (item.category != null)
            event.putCustomAttribute(FirebaseAnalytics.Param.ITEM_CATEGORY, item.category);
        logAnswersEvent(event);
    }

    /**
     * A null term still logs both events, just without a query.
     */
    public void logEventSearch(String term) {
        Bundle bundle = new Bundle();
        if (term != null) {
            bundle.putString(FirebaseAnalytics.Param.SEARCH_TERM, term);
        }
        logFirebaseEvent(FirebaseAnalytics.Event.SEARCH, bundle);

        SearchEvent event = new SearchEvent();
        if (term != null) {
            event.putQuery(term);
        }
        logAnswersEvent(event);
    }

    public void logEventSelectContent(SelectContent item) {
        Bundle bundle = new Bundle();
        if (item.id != null) bundle.putString(FirebaseAnalytics.Param.ITEM_ID, item.id);
        if (item.name != null) bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, item.name);
        if (item.type != null)
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, item.type);

        logFirebaseEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        // Answers gets this as a content view event, and its id, name and type map to the content
        // fields.
        ContentViewEvent event = new ContentViewEvent();
        if (item.id != null) {
            event.putContentId(item.id);
        }
        if (item.name != null) {
            event.putContentName(item.name);
        }
        if (item.type != null) {
            event.putContentType(item.type);
        }
        logAnswersEvent(event);
    }

    public void logEventShare(Share item) {
        Bundle bundle = new Bundle();
        // Firebase gets only id and type, while the Answers share event also gets the name, and
        // the category as the share method.
        if (item.id != null) bundle.putString(FirebaseAnalytics.Param.ITEM_ID, item.id);
        if (item.type != null)
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, item.type);

        logFirebaseEvent(FirebaseAnalytics.Event.SHARE, bundle);

        ShareEvent event = new ShareEvent();
        if (item.id != null) {
            event.putContentId(item.id);
        }
        if (item.name != null) {
            event.putContentName(item.name);
        }
        if (item.category != null)
            event.putMethod(item.category);
        if (item.type != null) {
            event.putContentType(item.type);
        }
        logAnswersEvent(event);
    }

    public void logEventSignUp(String method, boolean isSuccess) {
        Bundle bundle = new Bundle();
        // Unlike logEventLogin, a null method is left out here instead of being stored as a null
        // value.
        if (method != null) {
            bundle.putString(FirebaseAnalytics.Param.SIGN_UP_METHOD, DataSet.formatKey(method));
        }
        logFirebaseEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);

        SignUpEvent event = new SignUpEvent();
        if (method != null) {
            event.putMethod(method);
        }
        event.putSuccess(isSuccess);
        logAnswersEvent(event);
    }

    public void logEventSpendVirtualCurrency(SpendCurrency item) {
        Bundle bundle = new Bundle();
        if (item.name != null) bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, item.name);
        if (item.currency != null)
            bundle.putString(FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME, item.currency);

        // A value of exactly 0 is left out of both events.
        if (item.value != 0)
            bundle.putDouble(FirebaseAnalytics.Param.VALUE, item.value);

        logFirebaseEvent(FirebaseAnalytics.Event.SPEND_VIRTUAL_CURRENCY, bundle);

        com.crashlytics.android.answers.CustomEvent event =
                new com.crashlytics.android.answers.CustomEvent(
                        FirebaseAnalytics.Event.SPEND_VIRTUAL_CURRENCY);
        if (item.name != null)
            event.putCustomAttribute(FirebaseAnalytics.Param.ITEM_NAME, item.name);
        if (item.currency != null)
            event.putCustomAttribute(FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME, item.currency);

        if (item.value != 0)
            event.putCustomAttribute(FirebaseAnalytics.Param.VALUE, item.value);

        logAnswersEvent(event);
    }

    public void logEventTutorialBegin() {
        logFirebaseEvent(FirebaseAnalytics.Event.TUTORIAL_BEGIN);

        com.crashlytics.android.answers.CustomEvent event =
                new com.crashlytics.android.answers.CustomEvent(
                        FirebaseAnalytics.Event.TUTORIAL_BEGIN);
        logAnswersEvent(event);
    }

    public void logEventTutorialComplete() {
        // Passing null makes isValidBundle return false, so Firebase gets the event with null
        // parameters, as logEventTutorialBegin does.
        logFirebaseEvent(FirebaseAnalytics.Event.TUTORIAL_COMPLETE, null);

        com.crashlytics.android.answers.CustomEvent event =
                new com.crashlytics.android.answers.CustomEvent(
                        FirebaseAnalytics.Event.TUTORIAL_COMPLETE);
        logAnswersEvent(event);
    }

    public void logEventRatedContent(Rated item) {
        Bundle bundle = new Bundle();
        if (item.id != null) bundle.putString(FirebaseAnalytics.Param.ITEM_ID, item.id);
        if (item.name != null) bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, item.name);
        if (item.type != null)
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, item.type);
        // The value is always sent to Firebase, even when it is 0, under the custom event name
        // "rating".
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, item.value);


        logFirebaseEvent(KEY_RATING, bundle);

        RatingEvent event = new RatingEvent();
        if (item.id != null) {
            event.putContentId(item.id);
        }
        if (item.name != null) {
            event.putContentName(item.name);
        }
        if (item.type != null) {
            event.putContentType(item.type);
        }
        // The rating is truncated toward zero, so 4.7 becomes 4.
        event.putRating(Double.valueOf(item.value).intValue());
        logAnswersEvent(event);
    }

    public void logEventInvite(String method) {
        Bundle bundle = new Bundle();
        if (method != null) {
            // The invite event and its method key are plain custom names, stored in the constants
            // below.
            bundle.putString(KEY_METHOD, DataSet.formatKey(method));
        }
        logFirebaseEvent(KEY_INVITE, bundle);

        InviteEvent event = new InviteEvent();
        if (method != null) {
            event.putMethod(method);
        }
        logAnswersEvent(event);
    }

    /**
     * Keys sent to Firebase
     */
    private final static String KEY_INVITE = "invite";
    /**
     * Custom event names used by logEventRatedContent and logEventInvite.
     */
    private final static String KEY_RATING = "rating";
    private final static String KEY_METHOD = "method";

    /**
     * User property names passed through setUserStringProp, which formats them before the length
     * check.
     */
    private static final String USER_PROPERTY_AGE = "user_age";
    private static final String USER_PROPERTY_BIRTHDAY = "user_birthday";
    private static final String USER_PROPERTY_GENDER = "user_gender";

    /**
     * Does nothing for a null item or a null name. Answers gets every bundle value converted with
     * String.valueOf, so an int 3 becomes "3".
     */
    public void logEventCustom(CustomEvent item) {
        if (item != null && item.name != null) {
            logFirebaseEvent(item.name, item.params);

            com.crashlytics.android.answers.CustomEvent event =
                    new com.crashlytics.android.answers.CustomEvent(item.name);
            if (item.params != null) {
                for (String key : item.params.keySet()) {
                    event.putCustomAttribute(key, String.valueOf(item.params.get(key)));
                }
            }
            logAnswersEvent(event);
        }
    }

    public void logEventCustom(String eventName) {
        if (eventName == null) return;
        // The CustomEvent constructor formats the name, so "Open Menu" is logged as "open_menu".
        logEventCustom(new CustomEvent(eventName, (Bundle) null));
    }

    public void logEventCustom(int string_id) {
        // Resolves the resource twice, once to check it and once to build the event; an ID of 0
        // resolves to null and is skipped.
        if (getString(string_id) == null) return;
        logEventCustom(new CustomEvent(getString(string_id), (Bundle) null));
    }

    private void logFirebaseEvent(String event) {
        logFirebaseEvent(event, null);
    }

    ///////////////////////////////////////////////////////////////////////////
    // USER PROPERTIES
    ///////////////////////////////////////////////////////////////////////////

    private static final int USER_GENDER_MALE = 0;
    /**
     * Only the male value is compared; in the debug text any other value, such as 2, is labelled
     * Female.
     */
    private static final int USER_GENDER_FEMALE = 1;

    public boolean setUserAge(int value) {
        // The debug text joins the name and the value with no separator, for example "user_age30".
        if (mIsDebug) logDebug(USER_PROPERTY_AGE + value);
        return setUserIntProp(USER_PROPERTY_AGE, value);
    }

    public boolean setUserBirthday(Date birthday) {
        if (mIsDebug)
            logDebug(USER_PROPERTY_BIRTHDAY
                    + (birthday != null ? birthday.toString() : "Birthday is NULL"));
        return setUserDateProperty(USER_PROPERTY_BIRTHDAY, birthday);
    }

    public boolean setUserGender(int value) {
        if (mIsDebug)
            logDebug(
                    USER_PROPERTY_GENDER
                            + " = "
                            + (value == USER_GENDER_MALE
                            ? "Male (int:" + value + ")"
                            : "Female (int:" + value + ")"));
        return setUserIntProp(USER_PROPERTY_GENDER, value);
    }

    /**
     * Set up to 25 UserProperties for reporting in Firebase. To clear a UserProperty, set the value to
     * null. Property names must be 1 to 24 characters in length, must be start with an alphabetic
     * character, and must consist of alphanumeric characters or underscores. Values can be up to 36
     * characters long. The "firebase_", "google_" and "ga_" prefixes are reserved and should not be
     * used.
     */
    private boolean setUserStringProp(String key, String value) {
        try {
            if (mFirebaseEnabled && key != null && mFirebaseAnalytics != null && value != null) {
                // The length limit is checked on the formatted key, so "UserAge" is measured as
                // "user_age".
                key = DataSet.formatKey(key);
                if (key.length() > 24) {
                    throw new Exception("UserProperty names can be up to 24 characters long.");
                } else if (value.length() > 36) {
                    throw new Exception("UserProperty values can be up to 36 characters long.");
                } else if (key.startsWith("firebase_")
                        || value.startsWith("google_")
                        || value.startsWith("ga_")) {
                    throw new Exception(
                            "The \"firebase_\", \"google_\" and \"ga_\" prefixes are reserved and should not be used.");
                } else if (Arrays.asList(new String[]{"first_open_time", "first_visit_time",
                        "last_deep_link_referrer", "user_id", "first_open_after_install"}).contains(value))
                    throw new Exception("The \"" + key + "\" user property names are reserved and cannot be used.");
                else {
                    // The property is cleared before the new value is set.
                    mFirebaseAnalytics.setUserProperty(key, null);
                    mFirebaseAnalytics.setUserProperty(key, value);
                }
                if (mIsDebug) logDebug(key + " = " + value);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean setUserIntProp(String key, int value) {
        // The int goes in as its decimal string, for example 30 as "30".
        if (mFirebaseEnabled) return setUserStringProp(key, String.valueOf(value));

        return false;
    }

    @SuppressLint("SimpleDateFormat")
    private boolean setUserDateTimeProperty(String key, Date date) {
        if (mFirebaseEnabled && date != null) {
            // The pattern gives 19 characters, within the 36-character value limit.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return setUserStringProp(key, formatter.format(date));
        }
        return false;
    }

    @SuppressLint("SimpleDateFormat")
    private boolean setUserDateProperty(String key, Date date) {
        if (mFirebaseEnabled && date != null) {
            // Date only, 10 characters. A new formatter is built on each call, so no
            // SimpleDateFormat is shared between threads.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            return setUserStringProp(key, formatter.format(date));
        }
        return false;
    }

    ///////////////////////////////////////////////////////////////////////////
    // LOG SCREENS
    ///////////////////////////////////////////////////////////////////////////
    protected static FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Sets the current screen name, which specifies the current visual context in your app.
     */
    public static void setCurrentScreen(Activity activity, String screenName) {
        // Does nothing unless Firebase is enabled, the instance exists, and both arguments are
        // non-null.
        if (mFirebaseEnabled && mFirebaseAnalytics != null) {
            if (activity != null && screenName != null) {
                mFirebaseAnalytics.setCurrentScreen(activity, screenName, null /* class override */);
                if (mIsDebug)
                    logDebug(
                            "current_screen: " + activity.getClass().getSimpleName() + " (" + screenName + ")");
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // USEFUL FUNCTIONS
    ///////////////////////////////////////////////////////////////////////////

    private static void logFirebaseEvent(String event, Bundle bundle) {
        // The checks run in order: SDK present and enabled, then a non-empty name, then the
        // bundle. A rejected bundle does not drop the event; the event is still logged, with null
        // parameters.
        if (mFirebaseAnalytics != null && mFirebaseEnabled) {
            if (DataSet.isValidEventName(event)) {
                if (DataSet.isValidBundle(bundle)) {
                    mFirebaseAnalytics.logEvent(event, bundle);
                    logDebug(event);
                } else {
                    mFirebaseAnalytics.logEvent(event, null);
                    logDebug(event);
                }
            } else {
                logError("Invalid Firebase bundle event " + event);
            }
        } else {
            logError(
                    "mFirebaseAnalytics is null "
                            + mFirebaseAnalytics
                            + " or isLogEnabled() are not accepted "
                            + isLogEnabled());
        }
    }

    private static void logAnswersEvent(AnswersEvent event) {
        try {
            // Both the instance and mFabricEnabled must pass. Any exception raised while logging
            // is caught and written as a warning, so tracking never throws to the caller.
            if (Answers.getInstance() != null && mFabricEnabled) {
                if (event != null) {
                    dispatchAnswersEvent(event);
                } else {
                    logError("Invalid Answers event " + event);
                }
            } else {
                logWarning(
                        "Answers is null "
                                + Answers.getInstance()
                                + " or isLogEnabled() are not accepted "
                                + isLogEnabled()
                                + "or remote strategy excluded log"
                                + " : isActivatedLogs = "
                                + RemoteConfig.isActivatedLogs());
            }
        } catch (Exception e) {
            Log.w(TAG, "Fabric/Answers not ready yet");
            Log.w(TAG, e.getLocalizedMessage());
        }
    }

    private static void dispatchAnswersEvent(AnswersEvent event) {
        // When the remote strategy is on but has not activated logs, every Answers event is
        // dropped here. Firebase events never pass through this check.
        if (RemoteConfig.isEnabled && (!RemoteConfig.isActivatedLogs())) {
            Log.w(TAG,
                    "Logs Answers are not activated - parse strategy ");
            return;
        }
        try {
            // The instanceof checks are independent, and each listed event type matches one
            // branch. An AnswersEvent of any other type passes every check and is sent nowhere.
            if (event instanceof com.crashlytics.android.answers.CustomEvent) {
                Answers.getInstance().logCustom((com.crashlytics.android.answers.CustomEvent) event);
            }

            if (event instanceof LoginEvent) {
                Answers.getInstance().logLogin((LoginEvent) event);
            }

            if (event instanceof SearchEvent) {
                Answers.getInstance().logSearch((SearchEvent) event);
            }

            if (event instanceof ContentViewEvent) {
                Answers.getInstance().logContentView((ContentViewEvent) event);
            }

            if (event instanceof ShareEvent) {
                Answers.getInstance().logShare((ShareEvent) event);
            }

            if (event instanceof SignUpEvent) {
                Answers.getInstance().logSignUp((SignUpEvent) event);
            }

            if (event instanceof RatingEvent) {
                Answers.getInstance().logRating((RatingEvent) event);
            }

            if (event instanceof InviteEvent) {
                Answers.getInstance().logInvite((InviteEvent) event);
            }
        } catch (Exception e) {
            Log.w(TAG, "Fabric/Answers not ready yet");
            Log.w(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * The three helpers below write to logcat under TAG only in debug mode.
     */
    private static void logDebug(String message) {
        if (mIsDebug) {
            Log.d(TAG, message);
        }
    }

    private static void logError(String message) {
        if (mIsDebug) {
            Log.e(TAG, message);
        }
    }

    private static void logWarning(String message) {
        if (mIsDebug) {
            Log.w(TAG, message);
        }
    }

    /**
     * Returns true when no other package is set or the application has been collected; otherwise
     * it compares package names ignoring case.
     */
    private boolean isCurrentContext() {
        if (mPackageName == null) return true;
        if (mApplication.get() == null) return true;
        return mApplication.get().getPackageName().equalsIgnoreCase(mPackageName);
    }

    /// TRACKING DATA STRUCTURE
    static void hashToBundle(Map.Entry mapEntry, Bundle bundle) {
        // A null entry, key or value is skipped, as is any pair of types other than String or
        // Integer.
        if (mapEntry == null) return;
        if (mapEntry.getKey() == null) return;
        if (mapEntry.getValue() == null) return;

        if (mapEntry.getKey() instanceof String && mapEntry.getValue() instanceof String)
            bundle.putString(
                    DataSet.formatKey((String) mapEntry.getKey()),
                    (String) mapEntry.getValue()
            );

        // An Integer key or value is treated as a string resource ID and resolved with getString.
        // Every value is stored as a String, and every key is formatted.
        if (mapEntry.getKey() instanceof Integer && mapEntry.getValue() instanceof String)
            bundle.putString(
                    DataSet.formatKey(getString((Integer) mapEntry.getKey())),
                    (String) mapEntry.getValue()
            );

        if (mapEntry.getKey() instanceof String && mapEntry.getValue() instanceof Integer)
            bundle.putString(
                    DataSet.formatKey((String) mapEntry.getKey()),
                    getString((Integer) mapEntry.getValue())
            );

        if (mapEntry.getKey() instanceof Integer && mapEntry.getValue() instanceof Integer)
            bundle.putString(
                    DataSet.formatKey(getString((Integer) mapEntry.getKey())),
                    getString((Integer) mapEntry.getValue())
            );
    }

    /**
     * Get the string associated with the string ID.
     *
     * @return the string value or null.
     */
    static String getString(int stringId) {
        // Returns null when the singleton does not exist yet or the other package cannot be found.
        // Only NameNotFoundException is caught here, so a MissingResourceException from
        // getStringResource reaches the caller.
        String ret = null;
        try {
            if (mInstance != null) {
                ret = mInstance.getStringResource(stringId);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return ret;
    }

    private String getStringResource(int stringId)
            throws PackageManager.NameNotFoundException, MissingResourceException {
        // An ID of 0, or no init call yet, gives null instead of a lookup.
        if (stringId == 0 || mApplication == null) return null;
        String ret;
        // The running app's resources are used when no other package is set or it matches this
        // app; otherwise the other package's Resources are loaded once and cached.
        if (mPackageName == null || isCurrentContext()) {
            ret = mApplication.get().getString(stringId);
        } else {
            if (mResources == null) {
                mResources =
                        mApplication
                                .get()
                                .getPackageManager()
                                .getResourcesForApplication(mPackageName);
            }
            ret = mResources.getString(stringId);
        }
        // A null string becomes a MissingResourceException with the ID as its key.
        if (ret == null) {
            throw new MissingResourceException(
                    "Missing Resource Tracking Tag Name", TAG, String.valueOf(stringId));
        }
        return ret;
    }

    ///////////////////////////////////////////////////////////////////////////
    // CUSTOM DATA STRUCTURE
    ///////////////////////////////////////////////////////////////////////////

    public static class DataSet {
        /**
         * Each toBundle overload returns a one-entry bundle under the formatted key, for example
         * ("Level Name", "x") stored as "level_name".
         */
        public static Bundle toBundle(String key, String value) {
            Bundle bundle = new Bundle();
            bundle.putString(DataSet.formatKey(key), value);
            return bundle;
        }

        public static Bundle toBundle(String key, int value) {
            Bundle bundle = new Bundle();
            bundle.putInt(DataSet.formatKey(key), value);
            return bundle;
        }

        public static Bundle toBundle(String key, double value) {
            Bundle bundle = new Bundle();
            bundle.putDouble(DataSet.formatKey(key), value);
            return bundle;
        }

        /**
         * Returns null when the category ID is 0, because the category string becomes the event
         * name. Screen, action and label are added only for non-zero IDs.
         */
        public static CustomEvent newEventWithScreen(
                int screen_id, int category_id, int action_id, int label_id, Object value) {

            if (category_id != 0) {
                Bundle b = new Bundle();

                if (screen_id != 0)
                    b.putString("custom_event_screen", getString(screen_id));

                if (action_id != 0)
                    b.putString("custom_event_action", getString(action_id));

                if (label_id != 0)
                    b.putString("custom_event_label", getString(label_id));
                if (value != null) {
                    // A Long value stays numeric, while any other type is stored as text, so an
                    // Integer 5 becomes "5".
                    if (value instanceof Long)
                        b.putLong("custom_event_value", (long) value);
                    else
                        b.putString("custom_event_value", String.valueOf(value));
                }

                return new CustomEvent(getString(category_id), b);
            } else
                return null;
        }

        /**
         * Only three-character codes are kept, uppercased, so "eur" becomes "EUR"; any other
         * length gives null.
         */
        static String formatCurrency(String string) {
            if (string == null) return null;
            if (string.length() != 3) return null;
            return string.toUpperCase();
        }

        public static String formatKey(String key) {
            if (key == null) return null;
            String modified = null;
            // Spaces and hyphens become underscores, then "__" collapses to "_" in a single pass,
            // so "a--b" becomes "a_b".
            key = key.trim().replace(" ", "_").replace("-", "_").replace("__", "_");
            String[] texts = key.split("(?=\\p{Upper})"); // split camelCase words
            // With a camelCase split, underscores are removed from the first piece and later
            // pieces are joined with "_". For example "myEventName" becomes "my_event_name",
            // "Sign_Up" becomes "sign_up", and "my_fooBar" becomes "myfoo_bar".
            if (texts != null && texts.length > 1) {
                for (int i = 0; i < texts.length; i++) {
                    String text = texts[i];
                    if (text.length() == 0) continue;
                    if (modified == null) {
                        modified = text.replace("_", "").toLowerCase();
                    } else {
                        if (!text.startsWith("_") && !modified.endsWith("_")) modified += "_";
                        modified += text.toLowerCase();
                    }
                }
                return modified;
            }
            // Without any split the key is only lowercased, so "Login" becomes "login".
            return key.toLowerCase();
        }

        public static boolean isValidBundle(Bundle bundle) {
            // A null bundle is invalid, while an empty bundle is valid; a single null value makes
            // the whole bundle invalid.
            if (bundle == null) return false;
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value == null) return false;
                if (value.getClass() == null) return false;
                if (value.getClass().getName() == null) return false;
                if (value.getClass().getName().isEmpty()) return false;
            }
            return true;
        }

        public static boolean isValidEventName(String event) {
            if (event == null) return false;
            return !event.isEmpty();
        }
    }

    public static class CustomEvent {
        public String name;
        public Bundle params;

        public CustomEvent(String name, Bundle objects) {
            // The name is formatted on the way in; the bundle is stored as given.
            this.name = DataSet.formatKey(name);
            params = objects;
        }

        public CustomEvent(int name, Bundle objects) {
            this(getString(name), objects);
        }

        public CustomEvent(int name, Map<?, ?> hashMap) {
            // A null map leaves name and params null, and logEventCustom then ignores the event.
            if (hashMap == null) return;
            Bundle bundle = new Bundle();
            Iterator iterator = hashMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry mapEntry = (Map.Entry) iterator.next();
                hashToBundle(mapEntry, bundle);
                // Each entry is removed after copying, so the caller's map ends up empty and must
                // support removal through its iterator.
                iterator.remove();
            }
            this.name = DataSet.formatKey(getString(name));
            this.params = bundle;
        }
    }

    /// LOG EVENT TYPE DATA STRUCTURE
    private static class Item {
        /**
         * Each constructor fills only its own fields; the rest stay null or 0.0. Names, categories
         * and types are formatted, while ids and values are kept as given.
         */
        public String id;
        public String name;
        public String category;
        public String type;

        public String currency;
        public double value;

        public Item(String id, String name, String category) {
            this.id = id;
            this.name = DataSet.formatKey(name);
            this.category = DataSet.formatKey(category);
        }

        public Item(String id, String name, String category, String type) {
            this.id = id;
            this.name = DataSet.formatKey(name);
            this.category = DataSet.formatKey(category);
            this.type = DataSet.formatKey(type);
        }

        public Item(String id, String name, String category, String type, double value) {
            this.id = id;
            this.name = DataSet.formatKey(name);
            this.category = DataSet.formatKey(category);
            this.type = DataSet.formatKey(type);
            this.value = value;
        }

        public Item(String id, String type) {
            this.id = id;
            this.type = DataSet.formatKey(type);
        }

        /**
         * Used by SpendCurrency; the currency passes through formatCurrency, so an invalid code
         * becomes null and is left out of the event.
         */
        public Item(String name, String currency, double value) {
            this.name = DataSet.formatKey(name);
            this.currency = DataSet.formatCurrency(currency);
            this.value = value;
        }
    }

    public static class Offer extends Item {
        public Offer(String id, String name, String category) {
            super(id, name, category);
        }

        /**
         * The int arguments are string resource IDs resolved through getString before formatting.
         */
        public Offer(String id, int name, int category) {
            super(id, getString(name), getString(category));
        }
    }

    public static class SpendCurrency extends Item {
        public SpendCurrency(String name, String currency, double value) {
            super(name, currency, value);
        }

        public SpendCurrency(int name, String currency, double value) {
            super(getString(name), currency, value);
        }
    }

    public static class SelectContent extends Item {
        public SelectContent(String id, String name, String type) {
            super(id, type);
            // Unlike the other subclasses, the name is stored without formatKey, while the type is
            // formatted by Item.
            this.name = name;
        }

        public SelectContent(String id, int name, int type) {
            super(id, getString(type));
            // Both IDs are resolved with getString; only the type is then formatted.
            this.name = getString(name);
        }
    }

    public static class Share extends Item {
        public Share(String id, String name, String category, String type) {
            super(id, name, category, type);
        }

        /**
         * The resource IDs are resolved first, then formatted by the Item constructor.
         */
        public Share(String id, int name, int category, int type) {
            super(id, getString(name), getString(category), getString(type));
        }
    }

    public static class Rated extends Item {
        public Rated(String id, String name, String type, double value) {
            // Category is always null; the type carries the category that logEventRatedContent
            // sends, and the value carries the rating.
            super(id, name, null, type, value);
        }

        public Rated(String id, int name, int type, double value) {
            super(id, getString(name), null, getString(type), value);
        }
    }
}
