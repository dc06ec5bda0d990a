/*
 * Keeps the views of one recording row, found once by id when the holder is created. The fields
 * are package-private so the adapter in the same package sets them directly while binding. The
 * same views serve both day headers and recordings, so the adapter resets their state on every
 * bind.
 */
package com.eltaza.otrapp2.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltaza.otrapp2.R;

/** Holds the views for one recording list entry. */
public final class RecordingViewHolder extends RecyclerView.ViewHolder {
    final RelativeLayout container;
    final ImageView icon;
    final View divider;
    final TextView title;
    final TextView station;
    final TextView duration;
    final TextView startTime;

    public RecordingViewHolder(final View itemView) {
        super(itemView);
        container = (RelativeLayout) itemView.findViewById(R.id.holder_recorded_container);
        icon = (ImageView) itemView.findViewById(R.id.holder_recorded_icon);
        divider = itemView.findViewById(R.id.holder_recorded_divider);
        title = (TextView) itemView.findViewById(R.id.holder_recorded_title);
        station = (TextView) itemView.findViewById(R.id.holder_recorded_station);
        duration = (TextView) itemView.findViewById(R.id.holder_recorded_duration);
        startTime = (TextView) itemView.findViewById(R.id.holder_recorded_when);
    }
}
