// Stand-in for Fabric's Fabric entry point (not served by any registry): accepts the kits, starts nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static volatile Fabric singleton;

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }
        synchronized (Fabric.class) {
            if (singleton == null) {
                singleton = new Fabric();
            }
        }
        return singleton;
    }

    public static boolean isInitialized() {
        return singleton != null;
    }
}
