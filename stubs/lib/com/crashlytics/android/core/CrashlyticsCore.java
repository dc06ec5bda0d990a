// Stand-in for Fabric's CrashlyticsCore (not served by any registry): accepts the settings, reports nothing.
package com.crashlytics.android.core;

public class CrashlyticsCore {

    private CrashlyticsCore() {
    }

    public static class Builder {

        public Builder disabled(boolean isDisabled) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
