// Stand-in for Google Analytics' HitBuilders (play-services-analytics is not served here): builds the hit's
// parameter map that Tracker.send takes; the ecommerce parts are accepted and left out of the map.
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class HitBuilder<T extends HitBuilder<T>> {

        private final Map<String, String> params = new HashMap<>();

        @SuppressWarnings("unchecked")
        private T self() {
            return (T) this;
        }

        public final T set(String paramName, String paramValue) {
            if (paramName != null) {
                params.put(paramName, paramValue);
            }
            return self();
        }

        public T setNewSession() {
            return set("&sc", "start");
        }

        /**
         * Unlike the real builder, which collects products, impressions and the product action and
         * turns them into numbered product parameters in the map that build returns, this stub
         * drops them.
         */
        public T addProduct(Product product) {
            return self();
        }

        public T addImpression(Product product, String impressionList) {
            return self();
        }

        public T setProductAction(ProductAction action) {
            return self();
        }

        public Map<String, String> build() {
            return new HashMap<>(params);
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {

        public EventBuilder() {
            set("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {

        public ScreenViewBuilder() {
            set("&t", "screenview");
        }
    }
}
