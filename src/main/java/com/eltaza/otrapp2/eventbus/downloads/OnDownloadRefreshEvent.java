package com.eltaza.otrapp2.eventbus.downloads;

import b.f.a.l.DownloadRequest;

/**
 * This is raised whenever a request could consume new or updated information, either because a new
 * item was raised or an existing item was removed.
 */
public class OnDownloadRefreshEvent {

    public final DownloadRequest request;

    /**
     * Stores the request as given; null is not rejected.
     */
    public OnDownloadRefreshEvent(DownloadRequest request) {
        this.request = request;
    }

}
