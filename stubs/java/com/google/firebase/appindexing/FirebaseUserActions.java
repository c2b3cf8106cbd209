// Stand-in for Firebase user actions (indexing service): keeps the actions that are running.
package com.google.firebase.appindexing;

import java.util.ArrayList;
import java.util.List;

public class FirebaseUserActions {
    private static final FirebaseUserActions INSTANCE = new FirebaseUserActions();
    public final List<Action> running = new ArrayList<>();

    public static FirebaseUserActions getInstance() {
        return INSTANCE;
    }

    /**
     * Returns nothing, unlike the real service, whose start and end return a Task.
     */
    public synchronized void start(Action action) {
        running.add(action);
    }

    public synchronized void end(Action action) {
        running.remove(action);
    }
}
