/* Stand-in for the Answers content view event. */
package com.crashlytics.android.answers;

public class ContentViewEvent extends AnswersEvent {

    public ContentViewEvent putContentId(String id) { put("contentId", id); return this; }

    public ContentViewEvent putContentName(String name) { put("contentName", name); return this; }

    public ContentViewEvent putContentType(String type) { put("contentType", type); return this; }
}
