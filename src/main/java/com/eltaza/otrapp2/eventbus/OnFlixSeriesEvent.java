package com.eltaza.otrapp2.eventbus;

/**
 * This event is send to let know that a series has been selected (FlixManager.currentSeries)
 */
public class OnFlixSeriesEvent {
	/**
	 * Carries no payload; subscribers reload the series themselves after receiving it.
	 */
	public OnFlixSeriesEvent() {
	}
}
