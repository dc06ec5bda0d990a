package com.eltaza.otrapp2.views.epg.grid;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;

import com.eltaza.otrapp2.pojo.Station;
import com.eltaza.otrapp2.views.epg.canvas.CanvasEPG;

import java.util.List;

import org.joda.time.DateTime;

/**
 * The grid style of the guide: a column per station, its shows of the day laid out by time from
 * the top. StationGridUpdater hands it the stations.
 */
public class StationGridView extends CanvasEPG {

    public StationGridView(Context context, AttributeSet attrs) {
        super(context, attrs, true);
    }

    /**
     * Nothing is laid over the grid, so there is nothing to hide.
     */
    public boolean hideFragment() {
        return false;
    }

    /**
     * A new day loads the same stations again.
     */
    @Override
    public void setDateTime(@NonNull DateTime dateTime) {
        super.setDateTime(dateTime);
        load();
    }

    void setStations(@NonNull List<Station> list) {
        stations.clear();
        for (Station station : list) {
            stations.add(station.title);
        }
        scrollToNow();
        load();
    }
}
