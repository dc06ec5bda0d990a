// Stand-in for Google Analytics' Tracker (play-services-analytics is not served here): accepts the values and
// hits, sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    Tracker() {
    }

    public void set(String key, String value) {
    }

    public void send(Map<String, String> params) {
    }
}
