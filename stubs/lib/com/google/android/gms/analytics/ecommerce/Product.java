// Stand-in for Google Analytics' ecommerce Product (play-services-analytics is not served here): accepts the
// fields, sends nothing.
package com.google.android.gms.analytics.ecommerce;

public class Product {

    public Product setId(String value) {
        return this;
    }

    public Product setName(String value) {
        return this;
    }

    public Product setCategory(String value) {
        return this;
    }

    public Product setVariant(String value) {
        return this;
    }

    public Product setPrice(double value) {
        return this;
    }
}
