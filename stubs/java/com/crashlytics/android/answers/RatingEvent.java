// Stand-in for Answers' rating event (analytics service).
package com.crashlytics.android.answers;

public class RatingEvent extends AnswersEvent<RatingEvent> {
    /**
     * Kept as a custom attribute; Answers keeps rating as predefined.
     */
    public RatingEvent putRating(int rating) {
        return putCustomAttribute("rating", rating);
    }

    public RatingEvent putContentName(String name) {
        return putCustomAttribute("contentName", name);
    }

    public RatingEvent putContentType(String type) {
        return putCustomAttribute("contentType", type);
    }

    public RatingEvent putContentId(String id) {
        return putCustomAttribute("contentId", id);
    }
}
