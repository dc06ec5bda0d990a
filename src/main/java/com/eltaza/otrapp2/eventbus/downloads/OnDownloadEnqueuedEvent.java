/*
 * Carries the DownloadRequest of an enqueued download to listeners.
 */
package com.eltaza.otrapp2.eventbus.downloads;

import b.f.a.l.DownloadRequest;

public class OnDownloadEnqueuedEvent {
    public final DownloadRequest request;

    public OnDownloadEnqueuedEvent(DownloadRequest request) {
        this.request = request;
    }
}
