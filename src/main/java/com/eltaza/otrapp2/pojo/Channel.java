/*
 * Holds one channel entry with a name, a lowercase language code defaulting to "de" and an enabled
 * flag, built from a stored JSON object by fromJson and shown in lists by its name.
 */
package com.eltaza.otrapp2.pojo;

import android.support.annotation.NonNull;

import com.eltaza.otrapp2.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Networks to record.
 */
public final class Channel {
    public String name = null;
    public String language = "de";
    public boolean enabled = true;
    private boolean visible = true;

    @Override
    public String toString() {
        return name;
    }

    @NonNull
    public static Channel fromJson(@NonNull final JSONObject j) {
        final Channel c = new Channel();
        try {
            c.name = j.getString("name");
            // The language key is optional and lowercased, so "DE" becomes "de"; when the key is
            // absent the default "de" stays.
            if (j.has("language")) c.language = j.getString("language").toLowerCase();
            c.enabled = j.getBoolean("enabled");
        } catch (JSONException e) {
            // A missing or mistyped name or enabled key ends parsing here, yet the channel is
            // still returned, keeping the fields read so far and defaults for the rest.
            final String msg = "W::Channel was corrupt in JSON: " + j;
            AppUtils.onPause();
        }
        return c;
    }
}
