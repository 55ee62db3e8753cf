/* Stand-in for the Answers events (not served): an event is a type and its attributes. */
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AnswersEvent {

    private final Map<String, Object> mAttributes = new LinkedHashMap<>();

    void put(String key, Object value) {
        mAttributes.put(key, value);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + mAttributes;
    }
}
