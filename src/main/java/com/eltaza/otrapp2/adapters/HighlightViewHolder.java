/*
 * Caches the title, thumbnail and video views of one highlight row, found once by id when the
 * holder is created, so that binding in the adapter needs no further lookups.
 */
package com.eltaza.otrapp2.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.eltaza.otrapp2.R;

/** Holds the views for one highlight entry. */
public final class HighlightViewHolder extends RecyclerView.ViewHolder {
    public final TextView title;
    public final ImageView thumbnail;
    public final VideoView video;

    public HighlightViewHolder(final View view) {
        super(view);
        title = (TextView) view.findViewById(R.id.text);
        thumbnail = (ImageView) view.findViewById(R.id.image);
        video = (VideoView) view.findViewById(R.id.video);
    }
}
