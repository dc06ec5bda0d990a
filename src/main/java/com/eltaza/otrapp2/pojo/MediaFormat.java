/*
 * Describes one media format as a name, an enabled flag and an itemId used to tell list entries
 * apart during drag and drop. loadFormats fills a caller's list from the SORTED_FORMATS preference
 * and then appends the built-in default formats not already present, numbering each entry as it
 * goes. saveFormats writes the list back to the same preference in reverse order, storing only
 * name and enabled, so ids are reassigned on every load. toDisplayName turns a stored format name
 * into the label shown to the user.
 */
package com.eltaza.otrapp2.pojo;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.eltaza.otrapp2.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MediaFormat {
    /**
     * the field is REQUIRED in drag and drop, to distinguish elements.
     */
    public int itemId = -1;
    /** the name of the format (e.g. "MP4", "HQ") */
    public String formatName;
    /** true iff this format is enabled. */
    public boolean enabled;

    /**
     * Used for default formats: it takes an explicit id and always starts enabled.
     */
    private MediaFormat(final int itemId, @NonNull final String formatName) {
        this.itemId = itemId;
        this.formatName = formatName;
        this.enabled = true;
    }

    /**
     * Used when reading stored JSON; itemId stays -1 here, so the caller must assign one before
     * addIfAbsent accepts the format.
     */
    private MediaFormat(@NonNull final String formatName, final boolean enabled) {
        this.formatName = formatName;
        this.enabled = enabled;
    }

    /**
     * Compares case-insensitively and returns a fixed label, so "mp4_cut" becomes "MP4,
     * Werbungfrei" and "mp4" becomes "MP4". Names not listed, such as "HD", come back unchanged,
     * and null also comes back as null because every comparison is false.
     */
    public static String toDisplayName(String formatName) {
        if ("Unbekanntes_Format".equalsIgnoreCase(formatName)) {
            formatName = "Unbekanntes Format";
        } else if ("AC3_encoded".equalsIgnoreCase(formatName)) {
            formatName = "AC3, kodiert";
        } else if ("AC3".equalsIgnoreCase(formatName)) {
            formatName = "AC3";
        } else if ("MP3".equalsIgnoreCase(formatName)) {
            formatName = "MP3";
        } else if ("WMV".equalsIgnoreCase(formatName)) {
            formatName = "WMV";
        } else if ("AVI_encoded".equalsIgnoreCase(formatName)) {
            formatName = "AVI, kodiert";
        } else if ("MP4_encoded".equalsIgnoreCase(formatName)) {
            formatName = "MP4, kodiert";
        } else if ("AVI".equalsIgnoreCase(formatName)) {
            formatName = "AVI";
        } else if ("AVI_unkodiert".equalsIgnoreCase(formatName)) {
            formatName = "AVI, dekodiert";
        } else if ("FLV".equalsIgnoreCase(formatName)) {
            formatName = "FLV";
        } else if ("HQ_encoded".equalsIgnoreCase(formatName)) {
            formatName = "HQ, kodiert";
        } else if ("MP4_Stream".equalsIgnoreCase(formatName)) {
            formatName = "MP4, streamen";
        } else if ("MP4".equalsIgnoreCase(formatName)) {
            formatName = "MP4";
        } else if ("MKV".equalsIgnoreCase(formatName)) {
            formatName = "MKV";
        } else if ("HQ".equalsIgnoreCase(formatName)) {
            formatName = "HQ";
        } else if ("HDTV".equalsIgnoreCase(formatName)) {
            formatName = "HDTV";
        } else if ("HD_encoded".equalsIgnoreCase(formatName)) {
            formatName = "HD, kodiert";
        } else if ("MP4_cut".equalsIgnoreCase(formatName)) {
            formatName = "MP4, Werbungfrei";
        } else if ("HQ_cut".equalsIgnoreCase(formatName)) {
            formatName = "HQ, Werbungfrei";
        } else if ("HQMP4_geschnitten".equalsIgnoreCase(formatName)) {
            formatName = "HQ MP4, Werbungfrei";
        } else if ("HD_cut".equalsIgnoreCase(formatName)) {
            formatName = "HD, Werbungfrei";
        }
        return formatName;
    }

    @Nullable
    private static MediaFormat fromJson(@NonNull final JSONObject j) {
        MediaFormat result = null;
        try {
            // Both name and enabled are required; if either is missing the exception path leaves
            // result null and loadFormats skips the entry.
            final String name = j.getString("name");
            final boolean enabled = j.getBoolean("enabled");
            result = new MediaFormat(name, enabled);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @NonNull
    private JSONObject toJson() {
        final JSONObject j = new JSONObject();
        try {
            j.put("name", formatName);
            j.put("enabled", enabled);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return j;
    }

    @Override
    public String toString() {
        return formatName + "(on="+enabled+";id="+itemId+")";
    }

    private static void addIfAbsent(@NonNull final List<MediaFormat> localSet, @NonNull final MediaFormat fmt) {
        // Any format reaching the list must carry an id, so a format created from JSON without one
        // fails fast here.
        if (fmt.itemId == -1) {
            throw new IllegalStateException("A format ("+fmt+") had no itemId set. This will lead to errors in drag and drop.");
        }
        // Locking on the list keeps the absence check and the add together when several threads
        // fill the same list. Duplicates are found by exact, case-sensitive name, so the first
        // entry with a name wins and later ones are dropped.
        synchronized (localSet) {
            boolean absent = true;
            for (final MediaFormat existing : localSet) {
                if (existing.formatName.equals(fmt.formatName)) { absent = false; break; }
            }
            if (absent) {
                localSet.add(fmt);
            }
        }
    }

    /**
     * Loads the saved formats and adds the default formats.
     * @param ctxt the context
     * @param favoriteFormats the list to fill
     */
    public static void loadFormats(@NonNull final Context ctxt, @NonNull final List<MediaFormat> favoriteFormats) {
        // get saved data from the preferences
        JSONArray alConfig;
        try {
            // The default "[]" makes a first run load no saved formats, so only the defaults below
            // are added.
            final String tmp = AppUtils.getStringPreference(ctxt, "SORTED_FORMATS", "[]");
            alConfig = new JSONArray(tmp);
        } catch (JSONException e) {
            final String err = "E::" + e.toString();
            AppUtils.onPause();
            // Unparsable saved data is treated as empty, so the defaults are still added.
            alConfig = new JSONArray();
        }
        // add data to destination collection if not already present.
        for (int i = 0; i < alConfig.length(); i++) {
            try {
                final JSONObject json = alConfig.getJSONObject(i);
                final MediaFormat fmt = fromJson(json);
                if (fmt != null) {
                    // The id is the entry's position in the saved array, so entries skipped for
                    // errors leave gaps in the numbering.
                    fmt.itemId = i;
                    addIfAbsent(favoriteFormats, fmt);
                }
            } catch (JSONException e) {
                final String err = "E::" + e.toString();
                AppUtils.onPause();
            }
        }
        // Default ids continue after the saved ones; because id is pre-incremented, the first
        // default gets startId + 1. With 3 saved entries the saved ids are 0, 1 and 2, and the 22
        // defaults get 4 to 25.
        final int startId = alConfig.length();
        // add the default formats, if not already present
        final String[] sequence = {"Unbekanntes_Format", "AC3_encoded", "AC3", "MP3", "WMV", "AVI_encoded",
                "MP4_encoded", "AVI", "AVI_unkodiert", "FLV", "HQ_encoded", "MP4_Stream", "MP4", "MKV",
                "HQ", "HDTV", "HD_encoded", "HD", "MP4_cut", "HQ_cut", "HQMP4_geschnitten", "HD_cut"};
        for (int i = 0, id = startId; i < sequence.length; i++) {
            final String defaultFormat = sequence[i];
            // A default already present by name is not added, but its id is still used up, so the
            // ids of later defaults do not shift.
            addIfAbsent(favoriteFormats, new MediaFormat(++id, defaultFormat));
        }
        final String msg = "V::Existing dataset (+defaults): " + favoriteFormats;
        AppUtils.onPause();
    }

    /**
     * Saves the "sortingList" to the preferences
     */
    public static void saveFormats(@NonNull final Context ctxt, @NonNull final List<MediaFormat> favoriteFormats) {
        // Working on a copy keeps the caller's list untouched while the order is reversed.
        final List<MediaFormat> sorted = new ArrayList<>();
        sorted.addAll(favoriteFormats);
        // The array is written back to front, and loadFormats reads it front to back, so a list
        // saved and then loaded comes back in reverse order.
        Collections.reverse(sorted);
        final JSONArray a = new JSONArray();
        for (MediaFormat fmt : sorted) {
            final JSONObject j = fmt.toJson();
            a.put(j);
        }
        sorted.clear();
        // Only name and enabled reach the preference; itemId is not saved.
        AppUtils.saveStringPreference(ctxt, "SORTED_FORMATS", a.toString());
    }
}
