/*
 * Stand-in for Answers (not served): there once Fabric is initialized; each log* writes the event
 * to android.util.Log under "Answers".
 */
package com.crashlytics.android.answers;

import android.util.Log;

import io.fabric.sdk.android.Fabric;

public class Answers {

    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return Fabric.isInitialized() ? INSTANCE : null;
    }

    private void log(AnswersEvent event) {
        Log.i("Answers", String.valueOf(event));
    }

    public void logCustom(CustomEvent event) { log(event); }

    public void logLogin(LoginEvent event) { log(event); }

    public void logSearch(SearchEvent event) { log(event); }

    public void logContentView(ContentViewEvent event) { log(event); }

    public void logShare(ShareEvent event) { log(event); }

    public void logSignUp(SignUpEvent event) { log(event); }

    public void logRating(RatingEvent event) { log(event); }

    public void logInvite(InviteEvent event) { log(event); }
}
