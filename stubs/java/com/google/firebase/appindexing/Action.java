// Stand-in for Firebase App Indexing's Action (indexing service): a named view of a URL.
package com.google.firebase.appindexing;

public class Action {
    public final String name, url;

    public Action(String name, String url) {
        this.name = name;
        this.url = url;
    }
}
