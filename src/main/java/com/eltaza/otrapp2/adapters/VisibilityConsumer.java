/*
 * Switches a downloaded row between its decode and play buttons once both storage checks have
 * finished, leaving exactly one of the two visible.
 */
package com.eltaza.otrapp2.adapters;

import android.view.View;

import java8.util.function.BiConsumer;

/**
 * Receives the cache-file and external-file results from thenAcceptBothAsync. Either one being true
 * shows decode instead of play.
 */
final class VisibilityConsumer implements BiConsumer {

    final DownloadedHolder holder;

    VisibilityConsumer(final DownloadedHolder holder) {
        this.holder = holder;
    }

    @Override
    public void accept(final Object isInternalStorageFile, final Object isExternalStorageFile) {

        // Both arguments are cast to Boolean, so both checks must finish with a Boolean result.
        boolean isCacheFile = (Boolean) isInternalStorageFile;
        boolean isExtFile = (Boolean) isExternalStorageFile;

        // GONE rather than INVISIBLE, so the hidden button gives up its space in the row.
        if (isCacheFile || isExtFile) {
            holder.decodeButton.setVisibility(View.VISIBLE);
            holder.playButton.setVisibility(View.GONE);
        } else {
            holder.decodeButton.setVisibility(View.GONE);
            holder.playButton.setVisibility(View.VISIBLE);
        }
    }
}
