// Stand-in for Firebase Analytics (firebase-core/-analytics are not served here): accepts the events, logs nothing.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Both this and logEvent have empty bodies in this stub, so nothing is recorded, unlike
     * Firebase Analytics, which stores the user id and queues events for upload.
     */
    public void setUserId(String id) {
    }

    public void logEvent(String name, Bundle params) {
    }

    public static class Event {
        public static final String BEGIN_CHECKOUT = "begin_checkout";
        public static final String ECOMMERCE_PURCHASE = "ecommerce_purchase";
        public static final String LOGIN = "login";
        public static final String SEARCH = "search";
        public static final String SIGN_UP = "sign_up";
        public static final String VIEW_ITEM = "view_item";

        protected Event() {
        }
    }

    public static class Param {
        public static final String CONTENT_TYPE = "content_type";
        public static final String ITEM_CATEGORY = "item_category";
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String PRICE = "price";
        public static final String SEARCH_TERM = "search_term";
        public static final String SIGN_UP_METHOD = "sign_up_method";
        public static final String TRANSACTION_ID = "transaction_id";
        public static final String VALUE = "value";

        protected Param() {
        }
    }
}
