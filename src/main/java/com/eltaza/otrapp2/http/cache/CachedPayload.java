/*
 * Plain data holder for one cache entry: three string fields that Gson writes under their
 * @SerializedName keys when it is set to include only @Expose fields.
 */
package com.eltaza.otrapp2.http.cache;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

class CachedPayload {

    /**
     * No-argument constructor that leaves all three fields null.
     */
    @SuppressWarnings("unused")
    public CachedPayload() {
    }

    public CachedPayload(String app, String url, String data) {
        this.appName = app;
        this.url = url;
        this.data = data;
    }

    @SuppressWarnings({"unused", "WeakerAccess"})
    @Expose
    @SerializedName("app_name")
    public String appName = null;

    @SuppressWarnings({"unused", "WeakerAccess"})
    @Expose
    @SerializedName("url")
    public String url = null;

    @SuppressWarnings({"unused", "WeakerAccess"})
    @Expose
    @SerializedName("data")
    public String data = null;
}
