/*
 * Declares six callbacks: one takes a non-null Joda date, one returns a title string, and the
 * other four take nothing and return nothing.
 */
package com.eltaza.otrapp2.fragments;

import android.support.annotation.NonNull;

import org.joda.time.DateTime;

public interface FragmentCallbacks {
    void onDateChanged(@NonNull DateTime date);

    void reload();

    String getTitle();

    void clearTracking();

    void onScreenShown();

    void hasContext();
}
