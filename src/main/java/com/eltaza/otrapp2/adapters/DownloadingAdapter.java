/*
 * Binds active downloads to rows, giving each bind new cancel and start/pause listeners that
 * capture that download and holder. The row display itself is left to the holder's bind method.
 */
package com.eltaza.otrapp2.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eltaza.otrapp2.R;
import com.eltaza.otrapp2.services.Download;

import java.util.List;

/**
 * Adapter for downloading items
 */
public final class DownloadingAdapter extends RecyclerView.Adapter {

    /**
     * Package-private so DeleteClickListener can remove a cancelled download and notify the
     * removal itself.
     */
    List<com.eltaza.otrapp2.services.Download> items;

    public DownloadingAdapter(final List<Download> items) {
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int i) {

        final Context context = viewGroup.getContext();
        final LayoutInflater li = LayoutInflater.from(context);
        final View v = li.inflate(R.layout.holder_downloading, viewGroup, false);
        return new DownloadViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int i) {

        final DownloadViewHolder holder = (DownloadViewHolder) viewHolder;
        final Download download = items.get(i);

        // New listeners on every bind make a recycled holder act on its current download, not the
        // one it showed before.
        holder.cancelButton.setOnClickListener(new DeleteClickListener(this, holder, download));
        holder.startPauseButton.setOnClickListener(new ToggleClickListener(this, download, holder));
        holder.bind(download);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

}
