package com.eltaza.otrapp2.views.epg.grid;

import com.eltaza.otrapp2.pojo.Station;

import java.util.List;

/**
 * Shows the stations in the grid and loads their shows of the grid's day.
 */
public final class StationGridUpdater implements Runnable {

    private final StationGridView grid;
    private final List<Station> stations;

    public StationGridUpdater(StationGridView grid, List<Station> stations) {
        this.grid = grid;
        this.stations = stations;
    }

    @Override
    public void run() {
        grid.setStations(stations);
    }
}
