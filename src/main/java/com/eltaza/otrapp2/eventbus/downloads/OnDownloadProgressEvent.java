/*
 * Carries one snapshot of a download's progress: the request, estimated finish time, average rate,
 * progress value and current and expected file sizes, each stored exactly as passed in.
 */
package com.eltaza.otrapp2.eventbus.downloads;

import android.content.Context;

import b.f.a.l.DownloadRequest;

import java.lang.ref.WeakReference;

public class OnDownloadProgressEvent {

    /**
     * Held weakly so a queued or retained event does not keep the Context alive, which means get()
     * can return null once the Context is collected.
     */
    public final WeakReference<Context> context;

    public final DownloadRequest request;

    public final long estimatedFinishTimestamp;
    public final int averageKbps;
    public final int progress;
    public final long currentFilesize;
    public final long expectedFilesize;

    public OnDownloadProgressEvent(Context context, DownloadRequest request, long estimatedFinishTimestamp,
                                   int averageKbps, int progress, long currentFilesize, long expectedFilesize) {
        this.context = new WeakReference<>(context);
        this.request = request;
        this.estimatedFinishTimestamp = estimatedFinishTimestamp;
        this.averageKbps = averageKbps;
        this.progress = progress;
        this.currentFilesize = currentFilesize;
        this.expectedFilesize = expectedFilesize;
    }




}
