/* Stand-in for the Answers custom event. */
package com.crashlytics.android.answers;

public class CustomEvent extends AnswersEvent {

    public CustomEvent(String name) {
        put("name", name);
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        put(key, value);
        return this;
    }

    /**
     * The stub stores any key and value with no limit on the number of attributes or their length,
     * unlike Answers, which checks both.
     */
    public CustomEvent putCustomAttribute(String key, Number value) {
        put(key, value);
        return this;
    }
}
