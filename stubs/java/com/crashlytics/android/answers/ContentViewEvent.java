// Stand-in for Answers' content view event (analytics service).
package com.crashlytics.android.answers;

public class ContentViewEvent extends AnswersEvent<ContentViewEvent> {
    /**
     * Kept as custom attributes; Answers keeps them as predefined ones.
     */
    public ContentViewEvent putContentName(String name) {
        return putCustomAttribute("contentName", name);
    }

    public ContentViewEvent putContentType(String type) {
        return putCustomAttribute("contentType", type);
    }

    public ContentViewEvent putContentId(String id) {
        return putCustomAttribute("contentId", id);
    }
}
