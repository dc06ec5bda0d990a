/*
 * Marks a downloaded row as bad when the stored file size, rounded up to KiB, is more than 1 KiB
 * away from the item's filesize2, which the code treats as KiB. It runs as the result step of
 * DownloadAdapter's asynchronous file-size lookup and returns nothing useful.
 */
package com.eltaza.otrapp2.adapters;

import com.eltaza.otrapp2.R;
import com.eltaza.otrapp2.pojo.DownloadItem;

import java.util.Locale;

import java8.util.function.Function;

final class BadDownloadCheck implements Function {

    final DownloadedHolder holder;
    final DownloadItem item;

    BadDownloadCheck(final DownloadedHolder holder, final DownloadItem item) {
        this.holder = holder;
        this.item = item;
    }

    @Override
    public Object apply(final Object filesizeCache) {
        // The byte count is rounded up to whole KiB; for example, 3000 bytes gives 2.93, which
        // rounds up to 3.
        long filesizeCacheKiB = (long) Math.ceil(((Long) filesizeCache).longValue() / 1024.0f);

        // A tolerance of 1 KiB either way: with 3 KiB cached, a filesize2 of 2, 3 or 4 passes,
        // while 5 marks the row.
        if (item.filesize2 != filesizeCacheKiB && item.filesize2 != (filesizeCacheKiB - 1) && item.filesize2 != (
                filesizeCacheKiB + 1)
                ) {
            holder.container.setBackgroundResource(R.drawable.failed_bg_tiled);
            // bad download -> add note to the title
            holder.titleView.setText(String.format(Locale.US, "%s%s", holder.titleView.getText(),
                    "\n - " + holder.titleView.getContext().getString(R.string.bad_download)));
        }
        return null;
    }

}
