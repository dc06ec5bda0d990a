// Stand-in for Fabric Answers' ContentViewEvent (not served by any registry): accepts the fields, reports nothing.
package com.crashlytics.android.answers;

public class ContentViewEvent {

    public ContentViewEvent putContentName(String contentName) {
        return this;
    }

    public ContentViewEvent putContentType(String contentType) {
        return this;
    }

    public ContentViewEvent putContentId(String contentId) {
        return this;
    }
}
