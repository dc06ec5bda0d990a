/*
 * ProgressCallback that also receives the list of DownloadItem results through onBlocks.
 */
package com.eltaza.otrapp2.http.callback;

import android.support.annotation.NonNull;

import com.eltaza.otrapp2.pojo.DownloadItem;

import java.util.List;

public interface BlockListCallback extends ProgressCallback {
    void onBlocks(@NonNull List<DownloadItem> blocks);
}
