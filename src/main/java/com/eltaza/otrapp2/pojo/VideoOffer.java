/*
 * Describes one video offer with its display name, file data, hash, costs and a list of
 * DownloadUrl entries for getting the media. toJson and fromJson convert the offer to and from a
 * JSON object, and fromJson rebuilds each nested DownloadUrl through its own fromJson. The free,
 * prio and paid URLs and costs, the screenshot, the info text and the stream flag only ever reach
 * this class through JSON. DownloadUrl is an immutable entry whose constructor rejects a missing
 * key, title or URL.
 */
package com.eltaza.otrapp2.pojo;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.eltaza.otrapp2.util.Price;

/**
 * A class/struct that contains a video offer. The {@link #niceName} is what a user sees.
 * The download urls are maintained in {@link #urlMethods}.
 */
public final class VideoOffer {
    public String niceName = null;
    public String downloadFormat = null;
    public String filename = null;
    private String screenshot = null;
    public long size = 0;

    private String freeUrl = null;
    private String prioUrl = null;
    private String paidUrl = null;
    public String hash = null;
    private Price freeCost = null;
    private Price prioCost = null;
    private Price paidCost = null;
    String infoText = null;
    private boolean isStream = false;
    /**
     * The list itself never changes identity; fromJson and addUrlMethod only add to it.
     */
    public final List<DownloadUrl> urlMethods = new ArrayList<>();

    public VideoOffer() {
    }

    @NonNull
    public JSONObject toJson() {
        final JSONObject j = new JSONObject();
        try {
            j.put("niceName", niceName);
            j.put("downloadFormat", downloadFormat);
            j.put("filename", filename);
            j.put("screenshot", screenshot);
            j.put("size", size);
            j.put("freeUrl", freeUrl);
            j.put("prioUrl", prioUrl);
            j.put("paidUrl", paidUrl);
            j.put("hash", hash);
            // A missing cost is written as "0", so after a reload it becomes a Price built from
            // "0" rather than staying null.
            j.put("freeCost", freeCost == null ? "0" : freeCost.toString());
            j.put("prioCost", prioCost == null ? "0" : prioCost.toString());
            // The round trip depends on new Price accepting the text that Price.toString produces.
            j.put("paidCost", paidCost == null ? "0" : paidCost.toString());
            j.put("infoText", infoText);
            j.put("isStream", isStream);
            final JSONArray a = new JSONArray();
            for (DownloadUrl mUrlMethod : urlMethods) {
                final JSONObject sub = mUrlMethod.toJson();
                a.put(sub);
            }
            // The list is written under "mUrlMethods", the key fromJson looks for.
            j.put("mUrlMethods", a);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return j;
    }

    @Nullable
    public static VideoOffer fromJson(@NonNull final JSONObject j) {
        VideoOffer vo = null;
        try {
            // The offer is created before any parsing, so a failure below still returns the partly
            // filled offer.
            vo = new VideoOffer();
            // Every key is optional; an absent key keeps the field at its default.
            if (j.has("niceName")) {
                vo.niceName = j.getString("niceName");
            }
            if (j.has("downloadFormat")) {
                vo.downloadFormat = j.getString("downloadFormat");
            }
            if (j.has("filename")) {
                vo.filename = j.getString("filename");
            }
            if (j.has("screenshot")) {
                vo.screenshot = j.getString("screenshot");
            }
            if (j.has("size")) {
                vo.size = j.getLong("size");
            }
            if (j.has("freeUrl")) {
                vo.freeUrl = j.getString("freeUrl");
            }
            if (j.has("prioUrl")) {
                vo.prioUrl = j.getString("prioUrl");
            }
            if (j.has("paidUrl")) {
                vo.paidUrl = j.getString("paidUrl");
            }
            if (j.has("hash")) {
                vo.hash = j.getString("hash");
            }
            if (j.has("freeCost")) {
                vo.freeCost = new Price(j.getString("freeCost"));
            }
            if (j.has("prioCost")) {
                vo.prioCost = new Price(j.getString("prioCost"));
            }
            if (j.has("paidCost")) {
                vo.paidCost = new Price(j.getString("paidCost"));
            }
            if (j.has("infoText")) {
                vo.infoText = j.getString("infoText");
            }
            if (j.has("isStream")) {
                vo.isStream = j.getBoolean("isStream");
            }
            if (j.has("mUrlMethods")) {
                final JSONArray arr = j.getJSONArray("mUrlMethods");
                for (int i=0, n=arr.length(); i<n; ++i) {
                    final JSONObject j1 = arr.getJSONObject(i);
                    // Entries lacking any of the five DownloadUrl keys come back null and are
                    // skipped, so the list may be shorter than the stored array.
                    final DownloadUrl dl = DownloadUrl.fromJson(j1);
                    if (dl != null) {
                        vo.urlMethods.add(dl);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vo;
    }

    @Override
    public String toString() {
        return niceName;
    }

    /**
     * Add an additional method to download the media.
     * @param dl the instance to add
     */
    public void addUrlMethod(final DownloadUrl dl) {
        urlMethods.add(dl);
    }

    public static final class DownloadUrl {
        /**
         * the key of this download method
         */
        public final String key;
        public final String title;
        public final String url;
        public final Price cost;
        private final boolean streams;

        /**
         * @param key identifier for this entry
         * @param title the title
         * @param url the url to download
         * @param cost the cost
         * @param streams true iff it is a streaming method, instead of downloading
         */
        public DownloadUrl(
                final String key,
                final String title,
                final String url,
                final Price cost,
                final boolean streams) {
            // Key, title and URL are required and fail fast; cost may be null.
            if (key == null || title == null || url == null) {
                throw new RuntimeException("Bad URL! Title or URL are null!");
            }
            this.key = key;
            this.title = title;
            this.url = url;
            this.cost = cost;
            this.streams = streams;
        }

        @Override
        public String toString() {
            return title + " (" + key + ") @ " + cost;
        }

        @NonNull
        public JSONObject toJson() {
            final JSONObject j = new JSONObject();
            try {
                // Keys carry an "m" prefix, matching those fromJson checks.
                j.put("mKey", key);
                j.put("mTitle", title);
                j.put("mUrl", url);
                j.put("mCost", cost);
                j.put("mStreams", streams);
            } catch (JSONException ignored) {
            }
            return j;
        }

        @Nullable
        public static DownloadUrl fromJson(@NonNull final JSONObject j) {
            DownloadUrl result = null;
            try {
                // All five keys must be present or null is returned; a key with the wrong type
                // also yields null through the catch below.
                if (
                        j.has("mKey") &&
                        j.has("mTitle") &&
                        j.has("mUrl") &&
                        j.has("mCost") &&
                        j.has("mStreams")
                ) {
                    final String key = j.getString("mKey");
                    final String title = j.getString("mTitle");
                    final String url = j.getString("mUrl");
                    // The cost is read as text and parsed by Price again, the same way the offer's
                    // own costs are read.
                    final Price cost = new Price(j.getString("mCost"));
                    final boolean streams = j.getBoolean("mStreams");
                    result = new DownloadUrl(key, title, url, cost, streams);
                }
            } catch (JSONException ignored) {
            }
            return result;
        }
    }
}
