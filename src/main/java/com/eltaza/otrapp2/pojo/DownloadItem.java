/*
 * Extends an EPG entry with download progress, storage location, hash, size and status, and
 * round-trips these through JSON on top of the parent's own encoding. toJson parses the parent's
 * JSON string, adds its own keys and re-serializes it. fromJson lets the parent read its fields
 * first and then overlays the download fields. The JSON keys drop the "2" suffix the field names
 * carry, so the key strings in both methods must stay in step.
 */
package com.eltaza.otrapp2.pojo;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadItem extends EpgEntry {
    // extra data for the downloads list
    public float progressPercent2 = 0;
    /**
     * Progress value kept apart from progressPercent2; both are saved and restored but nothing
     * here derives one from the other.
     */
    public int progressLarge2 = 0;
    public int downloadSpeed2 = 0;
    public boolean downloadComplete2 = false;
    private boolean cancelDownload = false;
    // identifies where the download is saved to
    public String savedTo2 = null;
    // set true, if the recording was enqueued
    private boolean queued2 = false;
    // extra data carried along that is not saved
    private Object extraData = null;
    public String hash2 = null;
    public long filesize2 = 0;
    private long timestampFinish2 = 0;

    /**
     * Starts at -1 and keeps it until a stored status is read back.
     */
    public int downloadStatus2 = -1;

    /**
     * flagged, hidden, notifyId and extraData are not written by toJson, so after a save and
     * reload they are back at their defaults.
     */
    public boolean flagged = false;
    // link the download is fetched from, kept so that a stored download can be restarted
    public String downloadSource = null;
    // left out of the transfer notification
    public boolean hidden = false;
    // id of the item's own upload notification
    public long notifyId = 0;

    public DownloadItem() {
        super();
    }

    private final List<Object> observers = new ArrayList<>();

    @Override
    @NonNull
    public String toString() {
        return title + " progress=" + progressLarge2;
    }

    @NonNull
    @Override
    public final String toJson() {
        // The parent's encoding is the base; if re-parsing or adding a key fails, this unmodified
        // string is returned, so no download fields are saved.
        final String inherited = super.toJson();
        try {
            final JSONObject j = new JSONObject(inherited);
            // put on a float stores it as a double; fromJson reads it back with getDouble and
            // narrows it to float again.
            j.put("progressPercent", progressPercent2);
            j.put("progressLarge", progressLarge2);
            j.put("downloadSpeed", downloadSpeed2);
            j.put("downloadComplete", downloadComplete2);
            j.put("cancelDownload", cancelDownload);
            j.put("savedTo", savedTo2);
            j.put("queued", queued2);
            j.put("hash", hash2);
            j.put("filesize", filesize2);
            j.put("timestampFinish", timestampFinish2);
            j.put("downloadStatus", downloadStatus2);
            j.put("downloadSource", downloadSource);
            return j.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return inherited;
    }

    @Override
    public final void fromJson( @Nullable final String encoded) {
        // Null input returns before the parent is called, so the item stays exactly as it was.
        if (encoded == null) return;
        // The parent reads the same string first; the download keys below are added on top and do
        // not disturb its fields.
        super.fromJson(encoded);
        try {
            final JSONObject j = new JSONObject(encoded);
            // Every key is optional, so JSON saved before a key existed leaves that field at its
            // current value instead of failing.
            if (j.has("progressPercent")) {
                progressPercent2 = (float) j.getDouble("progressPercent");
            }
            if (j.has("progressLarge")) {
                progressLarge2 = j.getInt("progressLarge");
            }
            if (j.has("downloadSpeed")) {
                downloadSpeed2 = j.getInt("downloadSpeed");
            }
            if (j.has("downloadComplete")) {
                downloadComplete2 = j.getBoolean("downloadComplete");
            }
            if (j.has("cancelDownload")) {
                cancelDownload = j.getBoolean("cancelDownload");
            }
            if (j.has("savedTo")) {
                savedTo2 = j.getString("savedTo");
            }
            if (j.has("queued")) {
                queued2 = j.getBoolean("queued");
            }
            if (j.has("hash")) {
                hash2 = j.getString("hash");
            }
            if (j.has("filesize")) {
                filesize2 = j.getLong("filesize");
            }
            if (j.has("timestampFinish")) {
                timestampFinish2 = j.getLong("timestampFinish");
            }
            if (j.has("downloadStatus")) {
                downloadStatus2 = j.getInt("downloadStatus");
            }
            if (j.has("downloadSource")) {
                downloadSource = j.getString("downloadSource");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void markDownloadFailed() {
        // A failed download is recorded only by writing -2 into filesize2; progress, status and
        // completion flags are left as they are.
        filesize2 = -2;
    }
}
