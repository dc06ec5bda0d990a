// Stand-in for GCM's GcmNetworkManager (play-services-gcm is not served here). Without Google Play services no task
// is ever scheduled, so there is nothing to cancel.
package com.google.android.gms.gcm;

import android.content.Context;

public class GcmNetworkManager {

    private static GcmNetworkManager instance;

    private GcmNetworkManager() {
    }

    public static synchronized GcmNetworkManager getInstance(Context context) {
        if (instance == null) {
            instance = new GcmNetworkManager();
        }
        return instance;
    }

    public void cancelAllTasks(Class<? extends GcmTaskService> gcmTaskService) {
        if (gcmTaskService == null) {
            throw new IllegalArgumentException("gcmTaskService cannot be null");
        }
    }
}
