/*
 * Hosts the canvas programme guide and forwards lifecycle hooks to it: resume scrolls the guide to
 * the present, pause asks it to reload, and a date change is stored and passed on. onCreateView
 * builds the view and scrolls to now once.
 */
package com.eltaza.otrapp2.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eltaza.otrapp2.R;
import com.eltaza.otrapp2.util.AppUtils;
import com.eltaza.otrapp2.views.epg.canvas.CanvasEPG;

import org.joda.time.DateTime;

public class EpgCanvasFragment extends BaseEpgFragment {

    private CanvasEPG epgCanvas;

    /**
     * Adds no condition of its own; readiness is whatever the base class reports.
     */
    @Override
    public final boolean isReady() {
        if (super.isReady()) {
            return true;
        }
        return false;
    }

    @Override
    public final void resume() {
        // Calls made before onCreateView has set the canvas do nothing.
        if (epgCanvas != null) {
            epgCanvas.scrollToNow();
        }
    }

    @Override
    public final void pause() {
        if (epgCanvas != null) {
            epgCanvas.reloadPrograms();
        }
    }

    @Override
    public final void showHelp() {
        AppUtils.onStart();
    }

    @Override
    public final void setDateTime(@NonNull DateTime dateTime) {
        super.setDateTime(dateTime);
        if (epgCanvas != null) {
            epgCanvas.setDateTime(dateTime);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_epg_canvas, container, false);
        epgCanvas = (CanvasEPG) rootView.findViewById(R.id.epg_control);
        // The canvas receives the host activity, which is available because onCreateView runs only
        // while attached.
        epgCanvas.setActivity(getActivity());
        
        // Stores the Cast Companion Library singleton in the base class field.
        castManager = com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager.getInstance();

        resume();

        return rootView;
    }

}
