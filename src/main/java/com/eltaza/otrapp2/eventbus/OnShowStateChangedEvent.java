package com.eltaza.otrapp2.eventbus;

import b.f.a.k.Show;

/**
 * This is raised when a Show is finished decoding or has changed its state otherwise
 */
public class OnShowStateChangedEvent {
	public Show mShow = null;

	/**
	 * Stores the show as given; null is not rejected.
	 */
	public OnShowStateChangedEvent(Show show) {
		mShow = show;
	}

	public Show getShow() {
		return mShow;
	}
}
