// Stand-in for Fabric Answers' CustomEvent (not served by any registry): accepts the attributes, reports nothing.
package com.crashlytics.android.answers;

public class CustomEvent {

    public CustomEvent(String eventName) {
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        return this;
    }
}
