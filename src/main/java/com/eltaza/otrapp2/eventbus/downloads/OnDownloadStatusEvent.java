/*
 * Carries a download's status change as a pair of int codes on a non-null request.
 */
package com.eltaza.otrapp2.eventbus.downloads;

import androidx.annotation.NonNull;

import b.f.a.l.DownloadRequest;

/**
 * This event is sent when a download's status changed
 */
public class OnDownloadStatusEvent {

    @NonNull
    public final DownloadRequest request;

    public final int statusFrom;
    public final int statusTo;

    /**
     * The from and to parameters are stored unchanged in statusFrom and statusTo.
     */
    public OnDownloadStatusEvent(@NonNull DownloadRequest request, int from, int to) {
        this.request = request;
        this.statusFrom = from;
        this.statusTo = to;
    }

}
