package com.eltaza.otrapp2.http.cache;

import android.content.Context;
import android.support.annotation.NonNull;

import java.io.File;

/**
 * Cache located in the app's external cache folder, or in the internal one if that is unavailable
 */
public final class ExternalCache extends FileCache {

    /**
     * Single shared instance. Only the first call's context decides the folder.
     */
    private static ExternalCache instance = null;

    /**
     * Later calls return the existing instance and ignore their context.
     */
    public static ExternalCache create(@NonNull Context context) {
        if (instance == null) {
            instance = new ExternalCache(context);
        }
        return instance;
    }

    /**
     * Private, so instances only come from create.
     */
    private ExternalCache(@NonNull Context context) {
        super(cacheDirOf(context));
    }

    // Falls back to the internal cache folder if the external one is unavailable
    private static File cacheDirOf(@NonNull Context context) {
        File externalCacheDir = context.getExternalCacheDir();
        return externalCacheDir == null ? context.getCacheDir() : externalCacheDir;
    }
}
