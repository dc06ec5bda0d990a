// Stand-in for Fabric's Answers (not served by any registry): accepts the events, reports nothing.
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {

    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
    }

    public void logContentView(ContentViewEvent event) {
    }

    public void logPurchase(PurchaseEvent event) {
    }

    public void logSignUp(SignUpEvent event) {
    }

    public void logLogin(LoginEvent event) {
    }

    public void logSearch(SearchEvent event) {
    }

    public void logStartCheckout(StartCheckoutEvent event) {
    }
}
