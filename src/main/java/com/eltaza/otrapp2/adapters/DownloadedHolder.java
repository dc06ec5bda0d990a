/*
 * Holds the views of one downloaded-recording row, looked up once per inflated layout. The fields
 * are package-private so that DownloadAdapter and the row helpers such as BadDownloadCheck and
 * VisibilityConsumer can change the row directly.
 */
package com.eltaza.otrapp2.adapters;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltaza.otrapp2.R;

public final class DownloadedHolder extends RecyclerView.ViewHolder {

    ImageView playButton = null;
    ImageView deleteButton = null;
    ImageView shareButton = null;
    ImageView decodeButton = null;

    TextView titleView = null;
    TextView stationView = null;
    TextView timeView = null;
    TextView sizeView = null;

    RelativeLayout container = null;
    ImageView backgroundView = null;

    /**
     * The last progressLarge2 bound to this holder; DownloadAdapter compares it on each bind to
     * decide whether the thumbnail counts as changed.
     */
    long progress = 0;

    public DownloadedHolder(@NonNull final View view) {
        super(view);

        playButton = (ImageView) view.findViewById(R.id.row_play);
        deleteButton = (ImageView) view.findViewById(R.id.row_delete);
        shareButton = (ImageView) view.findViewById(R.id.row_share);
        decodeButton = (ImageView) view.findViewById(R.id.row_decode);

        titleView = (TextView) view.findViewById(R.id.row_item);
        stationView = (TextView) view.findViewById(R.id.row_station);
        timeView = (TextView) view.findViewById(R.id.row_time);
        sizeView = (TextView) view.findViewById(R.id.row_size);

        container = (RelativeLayout) view.findViewById(R.id.row_container);
        backgroundView = (ImageView) view.findViewById(R.id.row_bg_image);
    }
}
