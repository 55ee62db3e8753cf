/* Stand-in for the Answers sign-up event. */
package com.crashlytics.android.answers;

public class SignUpEvent extends AnswersEvent {

    public SignUpEvent putMethod(String method) { put("method", method); return this; }

    public SignUpEvent putSuccess(boolean success) { put("success", success); return this; }
}
