/*
 * Starts a download when its status is 3 or 5 and pauses it for any other status, then refreshes
 * the transfer notification.
 */
package com.eltaza.otrapp2.adapters;

import android.view.View;

import com.eltaza.otrapp2.notify.NotificationHelper;
import com.eltaza.otrapp2.services.Download;
import com.eltaza.otrapp2.services.DownloadManager2;

final class ToggleClickListener implements View.OnClickListener {

    final DownloadingAdapter adapter;
    final Download download;
    final DownloadViewHolder viewHolder;

    ToggleClickListener(final DownloadingAdapter adapter, final Download download, final DownloadViewHolder viewHolder) {
        this.adapter = adapter;
        this.download = download;
        this.viewHolder = viewHolder;
    }

    @Override
    public void onClick(final View v) {
        // The status is read at click time, not at bind time, so repeated clicks follow whatever
        // status the download has then.
        if (download.status == 3 || download.status == 5) {
            DownloadManager2.getInstance(viewHolder.itemView.getContext()).startDownload(download);
        } else {
            DownloadManager2.getInstance(viewHolder.itemView.getContext()).pauseDownload(download);
        }
        NotificationHelper.getInstance(viewHolder.itemView.getContext()).updateTransferNotification();
    }
}
