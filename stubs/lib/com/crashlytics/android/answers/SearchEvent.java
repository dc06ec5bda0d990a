// Stand-in for Fabric Answers' SearchEvent (not served by any registry): accepts the query, reports nothing.
package com.crashlytics.android.answers;

public class SearchEvent {

    public SearchEvent putQuery(String query) {
        return this;
    }
}
