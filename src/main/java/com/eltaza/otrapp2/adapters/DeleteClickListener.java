/*
 * Cancels the download behind a row, refreshes the transfer notification, and then removes that
 * download from the adapter's list.
 */
package com.eltaza.otrapp2.adapters;

import android.view.View;

import com.eltaza.otrapp2.notify.NotificationHelper;
import com.eltaza.otrapp2.services.Download;
import com.eltaza.otrapp2.services.DownloadManager2;

final class DeleteClickListener implements View.OnClickListener {

    final DownloadingAdapter adapter;
    final DownloadViewHolder viewHolder;
    final Download download;

    DeleteClickListener(final DownloadingAdapter adapter, final DownloadViewHolder viewHolder,
                        final Download download) {
        this.adapter = adapter;
        this.viewHolder = viewHolder;
        this.download = download;
    }

    @Override
    public void onClick(final View v) {
        // cancel download
        DownloadManager2.getInstance(viewHolder.itemView.getContext()).cancelDownload(download);
        NotificationHelper.getInstance(viewHolder.itemView.getContext()).updateTransferNotification();

        // The row is found again with indexOf instead of the bind position, so it still matches if
        // rows have shifted; when the download is no longer in the list (-1), nothing is removed.
        int position = adapter.items.indexOf(download);
        if (position >= 0) {
            adapter.items.remove(position);
            adapter.notifyItemRemoved(position);
        }
    }
}
