/*
 * Holds the header, footer, image and done-icon views of one series cell. The views are looked up
 * once per holder, so each bind can set them directly without searching the cell again.
 */
package com.eltaza.otrapp2.flix.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltaza.otrapp2.R;

/**
 * Series grid view holder.
 *
 * The grid has the same layout as the episode list.
 */
public final class SeriesViewHolder extends RecyclerView.ViewHolder {

    public final TextView headerText;
    public final TextView footerText;
    public final ImageView imageView;
    public final ImageView doneIcon;

    public SeriesViewHolder(View itemView) {
        super(itemView);
        // Each ID must exist in the inflated layout, or the matching field is null.
        headerText = itemView.findViewById(R.id.header);
        footerText = itemView.findViewById(R.id.footer);
        imageView = itemView.findViewById(R.id.image);
        doneIcon = itemView.findViewById(R.id.done);
    }
}
