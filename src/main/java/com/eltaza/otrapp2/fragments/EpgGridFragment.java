/*
 * Shows enabled stations in a grid view and forwards date changes to it. resume reads the stations
 * from the database and posts an updater to the grid; onCreateView calls it once the grid exists.
 */
package com.eltaza.otrapp2.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eltaza.otrapp2.R;
import com.eltaza.otrapp2.database.epg.StationTable;
import com.eltaza.otrapp2.pojo.Station;
import com.eltaza.otrapp2.util.AppUtils;
import com.eltaza.otrapp2.views.epg.grid.StationGridView;
import com.eltaza.otrapp2.views.epg.grid.StationGridUpdater;

import java.util.List;

import org.joda.time.DateTime;

public class EpgGridFragment extends BaseEpgFragment {

    private StationGridView stationGrid;

    /**
     * When the base class is not ready, the grid's hideFragment result decides, so this needs the
     * grid created in onCreateView.
     */
    @Override
    public final boolean isReady() {
        if (super.isReady()) {
            return true;
        } else {
            return stationGrid.hideFragment();
        }
    }

    @Override
    public final void pause() {}

    /**
     * Loads the stations from the database and displays them in the viewport.
     */
    @Override
    public final void resume() {
        // Skips loading when not attached.
        if (!isAdded()) {
            return;
        }

        final StationGridView stationGrid = this.stationGrid;
        final List<Station> stations = StationTable.getEnabledStations(stationGrid.getContext());
        final StationGridUpdater updater = new StationGridUpdater(stationGrid, stations);
        // The station list is read now on the calling thread, and the updater is posted to run
        // later on the grid's thread.
        stationGrid.post(updater);
    }

    @Override
    public final void showHelp() {
        AppUtils.onStart();
    }

    @Override
    public final void setDateTime(@NonNull DateTime dateTime) {
        super.setDateTime(dateTime);
        // Like isReady, this needs the grid to exist already.
        stationGrid.setDateTime(dateTime);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_epg_grid, container, false);
        stationGrid = (StationGridView) rootView.findViewById(R.id.epg_control);

        castManager = com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager.getInstance();

        stationGrid.requestFocus();
        resume();
        return rootView;
    }

}
