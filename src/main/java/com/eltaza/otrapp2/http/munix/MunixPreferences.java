/*
 * Reads a string value from the app's default shared preferences, returning the given default when
 * no value is stored under that name.
 */
package com.eltaza.otrapp2.http.munix;

import android.content.Context;
import android.preference.PreferenceManager;

public final class MunixPreferences {

    public static String getPreference(Context context, String preferenceName, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(preferenceName, defaultValue);
    }
}
