/* Stand-in for the Answers login event. */
package com.crashlytics.android.answers;

public class LoginEvent extends AnswersEvent {

    public LoginEvent putMethod(String method) { put("method", method); return this; }

    public LoginEvent putSuccess(boolean success) { put("success", success); return this; }
}
