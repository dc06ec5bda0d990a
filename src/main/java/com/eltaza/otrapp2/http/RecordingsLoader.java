/*
 * Runs the client's recording-list parsing and hands the resulting DownloadItem blocks to the
 * callback, followed by onFinished.
 */
package com.eltaza.otrapp2.http;

import com.eltaza.otrapp2.http.callback.BlockListCallback;
import com.eltaza.otrapp2.pojo.DownloadItem;

import java.util.List;

public final class RecordingsLoader implements Runnable {
    final OtrApiClient client;
    final BlockListCallback callback;

    public RecordingsLoader(OtrApiClient client, BlockListCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    public final void run() {
        List<DownloadItem> blockList = client.parseRecordingList();
        // The parse runs even when there is no callback; with a null callback the result is simply
        // dropped.
        if (callback != null) {
            callback.onBlocks(blockList);
            callback.onFinished();
        }
    }
}
