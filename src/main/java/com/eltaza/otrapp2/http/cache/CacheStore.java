package com.eltaza.otrapp2.http.cache;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.NonNull;

/**
 * Base for caches that return stored content for an id, or refresh it through a ContentSupplier
 * when the stored entry is not usable.
 */
public abstract class CacheStore {
    /**
     * Uses the external cache if the shared external storage is mounted, otherwise the fallback cache
     */
    public static CacheStore getInstance(Context context) {
        // The storage state is checked on every call, so successive calls can return different
        // stores. ExternalCache itself is created only once.
        boolean useExternal = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        CacheStore cache = useExternal ? ExternalCache.create(context) : HttpCacheProvider.create(context);
        return cache;
    }

    /**
     * @return The cached content, new content from the supplier,
     *         or an error message if the storage could not be read
     */
    @NonNull
    public abstract String fetch(@NonNull String id, long maxAgeMillis, @NonNull ContentSupplier supplier);

    /**
     * @return TRUE iff this cache contained the file with the given name and its deletion was successful
     */
    public abstract boolean delete(@NonNull String id);
}
