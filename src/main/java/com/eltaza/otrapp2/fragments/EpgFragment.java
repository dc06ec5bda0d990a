/*
 * Abstract fragment that holds the shown date, starting at creation time, and declares readiness,
 * resume, pause and help hooks for subclasses.
 */
package com.eltaza.otrapp2.fragments;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import org.joda.time.DateTime;

public abstract class EpgFragment extends Fragment {
    
    protected DateTime currentDate = DateTime.now();
    
    public void setDateTime(@NonNull DateTime dateTime) {
        currentDate = dateTime;
    }
    
    public abstract boolean isReady();

    public abstract void resume();

    public abstract void pause();

    public abstract void showHelp();
    
}
