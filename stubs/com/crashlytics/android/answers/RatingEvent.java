/* Stand-in for the Answers rating event. */
package com.crashlytics.android.answers;

public class RatingEvent extends AnswersEvent {

    public RatingEvent putContentId(String id) { put("contentId", id); return this; }

    public RatingEvent putContentName(String name) { put("contentName", name); return this; }

    public RatingEvent putContentType(String type) { put("contentType", type); return this; }

    public RatingEvent putRating(int rating) { put("rating", rating); return this; }
}
