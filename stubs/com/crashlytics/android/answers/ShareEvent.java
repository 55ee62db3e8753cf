/* Stand-in for the Answers share event. */
package com.crashlytics.android.answers;

public class ShareEvent extends AnswersEvent {

    public ShareEvent putContentId(String id) { put("contentId", id); return this; }

    public ShareEvent putContentName(String name) { put("contentName", name); return this; }

    public ShareEvent putContentType(String type) { put("contentType", type); return this; }

    public ShareEvent putMethod(String method) { put("method", method); return this; }
}
