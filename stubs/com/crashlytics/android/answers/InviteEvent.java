/* Stand-in for the Answers invite event. */
package com.crashlytics.android.answers;

public class InviteEvent extends AnswersEvent {

    public InviteEvent putMethod(String method) { put("method", method); return this; }
}
