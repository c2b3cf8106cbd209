// Stand-in for Answers' search event (analytics service).
package com.crashlytics.android.answers;

public class SearchEvent extends AnswersEvent<SearchEvent> {
    public SearchEvent putQuery(String query) {
        return putCustomAttribute("query", query);
    }
}
