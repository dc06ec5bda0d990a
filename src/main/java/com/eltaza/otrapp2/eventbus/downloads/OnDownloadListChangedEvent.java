package com.eltaza.otrapp2.eventbus.downloads;

/**
 * This event is raised if the contents or item order of the download list has changed
 */
public class OnDownloadListChangedEvent {
    /**
     * Carries no payload, so subscribers must reread the whole list to see the change.
     */
    public OnDownloadListChangedEvent() {}
}
