package com.eltaza.otrapp2.http.cache;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * Fallback cache in the app's internal cache folder, used while the shared external storage is
 * not mounted
 */
public final class HttpCacheProvider extends FileCache {

    private static HttpCacheProvider instance = null;

    /**
     * Later calls return the existing instance and ignore their context.
     */
    public static HttpCacheProvider create(@NonNull Context context) {
        if (instance == null) {
            instance = new HttpCacheProvider(context);
        }
        return instance;
    }

    private HttpCacheProvider(@NonNull Context context) {
        super(context.getCacheDir());
    }
}
