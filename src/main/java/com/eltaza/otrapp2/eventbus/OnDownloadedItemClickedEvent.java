package com.eltaza.otrapp2.eventbus;

import android.view.View;

import b.f.a.k.DownloadedShow;

/**
 * This object is raised when the user clicked on a finished downloaded
 */
public class OnDownloadedItemClickedEvent {
	public DownloadedShow show = null;
	public View button = null;

	/**
	 * Both fields are public and mutable and either may be null; subscribers should check before
	 * use.
	 */
	public OnDownloadedItemClickedEvent(DownloadedShow show, View button) {
		this.show = show;
		this.button = button;
	}
}
