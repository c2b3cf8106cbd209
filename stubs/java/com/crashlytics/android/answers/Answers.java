// Stand-in for Answers (analytics service): keeps every event it is given, in order.
package com.crashlytics.android.answers;

import java.util.ArrayList;
import java.util.List;

public class Answers {
    private static final Answers INSTANCE = new Answers();
    /**
     * Kept here and never sent, unlike Answers, which uploads them.
     */
    public final List<AnswersEvent> events = new ArrayList<>();

    public static Answers getInstance() {
        return INSTANCE;
    }

    private synchronized void log(AnswersEvent event) {
        events.add(event);
    }

    public void logContentView(ContentViewEvent event) {
        log(event);
    }

    public void logCustom(CustomEvent event) {
        log(event);
    }

    public void logSearch(SearchEvent event) {
        log(event);
    }

    public void logRating(RatingEvent event) {
        log(event);
    }
}
