// Stand-in for Fabric Answers' SignUpEvent (not served by any registry): accepts the fields, reports nothing.
package com.crashlytics.android.answers;

public class SignUpEvent {

    public SignUpEvent putMethod(String method) {
        return this;
    }

    public SignUpEvent putSuccess(boolean success) {
        return this;
    }
}
