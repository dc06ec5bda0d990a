// Stand-in for Fabric Answers' LoginEvent (not served by any registry): accepts the fields, reports nothing.
package com.crashlytics.android.answers;

public class LoginEvent {

    public LoginEvent putMethod(String method) {
        return this;
    }

    public LoginEvent putSuccess(boolean success) {
        return this;
    }
}
