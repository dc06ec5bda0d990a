/*
 * Holds one TV station's title, country, language, favourite and enabled flags, plus sort and
 * position values. toJson writes the five descriptive fields as JSON text, which EpgEntry.fromJson
 * reads back; sortOrder and position are not included.
 */
package com.eltaza.otrapp2.pojo;

import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class Station {
    public String title = "";
    public String country = "";
    public String language = "";
    public boolean favourite = false;
    public boolean enabled = true;
    public int sortOrder = 0;
    public int position = 0;

    public Station() {
    }

    public Station(@NonNull String stationTitle) {
        title = stationTitle;
    }

    public Station(@NonNull String stationTitle, @NonNull String country, @NonNull String language) {
        this.title = stationTitle;
        this.country = country;
        this.language = language;
    }

    /**
     * Upper-cases with the default locale, unlike the constructors, which keep the title as given.
     */
    public final void setTitle(@NonNull String title) {
        this.title = title.toUpperCase();
    }

    public final @NonNull String toJson() {
        JSONObject sv = new JSONObject();
        try {
            sv.put("title", title);
            sv.put("country", country);
            sv.put("language", language);
            sv.put("favourite", favourite);
            sv.put("enabled", enabled);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sv.toString();
    }

    @Override
    public String toString() {
        return title;
    }
}
