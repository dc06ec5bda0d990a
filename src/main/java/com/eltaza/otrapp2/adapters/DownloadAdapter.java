/*
 * Binds downloaded recordings to rows and starts background checks whose results update the row
 * later. Each bind sets the title and texts afresh and clears the background. Two storage checks
 * together pick the decode or play button through VisibilityConsumer, and a file-size check may
 * mark the row through BadDownloadCheck. Both results go through a main-thread executor that drops
 * them if the row has been bound to another item. Thumbnail loading is posted to the container
 * through ThumbnailLoader.
 */
package com.eltaza.otrapp2.adapters;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eltaza.otrapp2.App;
import com.eltaza.otrapp2.R;
import com.eltaza.otrapp2.pojo.DownloadItem;
import com.eltaza.otrapp2.util.AppUtils;
import com.eltaza.otrapp2.util.CacheFiles;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;

/**
 * Adapter for download list
 */
public final class DownloadAdapter extends RecyclerView.Adapter {

    private List<DownloadItem> items;

    public DownloadAdapter(final List<DownloadItem> items) {
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int i) {

        final Context context = viewGroup.getContext();
        final LayoutInflater li = LayoutInflater.from(context);
        final View v = li.inflate(R.layout.holder_downloaded, viewGroup, false);
        return new DownloadedHolder(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int i) {

        final DownloadedHolder holder = (DownloadedHolder) viewHolder;
        final DownloadItem item = items.get(i);

        // One listener serves all four buttons; it passes the clicked view along, so receivers
        // tell the buttons apart by that view.
        ItemClickListener clickListener = new ItemClickListener(this, item);
        holder.playButton.setOnClickListener(clickListener);
        holder.decodeButton.setOnClickListener(clickListener);
        holder.shareButton.setOnClickListener(clickListener);
        holder.deleteButton.setOnClickListener(clickListener);

        boolean progressChanged = false;
        // A fresh holder starts at 0, so an item whose progressLarge2 is 0 does not count as
        // changed on its first bind.
        if (holder.progress != item.progressLarge2) {
            progressChanged = true;
        }
        holder.progress = item.progressLarge2;

        // The same savedTo2 string is read both as a file path and as a Uri, one for each storage
        // check.
        final File savedFileCache = new File(item.savedTo2);
        final Uri savedFileExternal = Uri.parse(item.savedTo2);

        // The results change the row's views, so they are handled on the main thread, and skipped
        // if the holder has since been bound to another item.
        final Executor rowThread = command -> holder.itemView.post(() -> {
            final int position = holder.getAdapterPosition();
            // The identity check (==) drops results meant for an item the recycled holder no
            // longer shows.
            if (position != RecyclerView.NO_POSITION && position < items.size()
                    && items.get(position) == item) {
                command.run();
            }
        });
        // VisibilityConsumer runs only after both checks have finished, and it runs through
        // rowThread.
        AppUtils.isOtrKeyFileAsync(savedFileCache).thenAcceptBothAsync(AppUtils.isOtrKeyFileAsync(
                App.appContext.get(), savedFileExternal), new VisibilityConsumer(holder), rowThread);
        // The title is reset from item.title on every bind, so a bad-download note added earlier
        // is dropped before the check can add it again.
        holder.titleView.setText(item.title);

        // The cast binds before the division, and integer division truncates: 5000 KiB shows as 4
        // MiB.
        int filesize = (int) item.filesize2 / 1024;

        holder.titleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

        // time
        String time = item.begin.toString("yyyy-MM-dd HH:mm");
        holder.timeView.setText(time);

        // size
        String sizeString = String.format(Locale.US, "%d MiB", filesize);
        holder.sizeView.setText(sizeString);

        // station title
        holder.stationView.setText(item.stationName);

        // reset background resource
        holder.container.setBackgroundResource(0);

        holder.titleView.setText(String.format(Locale.US, "%s%s", holder.titleView.getText(), ""));

        // compare the stored file size with the expected one
        if (item.progressLarge2 > -1L && item.filesize2 > 0) {
            // The size check is skipped when progressLarge2 is below 0 or there is no positive
            // expected size.
            CacheFiles.getFileSizeAsync(holder.titleView.getContext(), Uri.parse(item.savedTo2))
                    .thenApplyAsync(new BadDownloadCheck(holder, item), rowThread);
        }
        // load thumbnail
        holder.container.post(new ThumbnailLoader(holder, item, progressChanged));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

}
