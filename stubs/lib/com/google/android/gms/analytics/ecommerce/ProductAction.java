// Stand-in for Google Analytics' ecommerce ProductAction (play-services-analytics is not served here): accepts the
// action and transaction fields, sends nothing.
package com.google.android.gms.analytics.ecommerce;

public class ProductAction {

    public ProductAction(String action) {
    }

    public ProductAction setTransactionId(String value) {
        return this;
    }

    public ProductAction setTransactionAffiliation(String value) {
        return this;
    }

    public ProductAction setTransactionRevenue(double value) {
        return this;
    }
}
