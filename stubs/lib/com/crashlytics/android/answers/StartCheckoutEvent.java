// Stand-in for Fabric Answers' StartCheckoutEvent (not served by any registry): an event with no fields the app sets.
package com.crashlytics.android.answers;

public class StartCheckoutEvent {
}
