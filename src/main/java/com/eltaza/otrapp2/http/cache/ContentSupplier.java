package com.eltaza.otrapp2.http.cache;

/**
 * Strategy for updating a cache entry; @see CacheStore#fetch
 */
public interface ContentSupplier {

    /**
     * @return Content to save in the cache
     */
    String get();
}
