package com.eltaza.otrapp2.eventbus;

/**
 * This event is send to let know that a season has been selected (FlixManager.currentSeason)
 */
public class OnFlixSeasonEvent {
	/**
	 * Carries no payload; subscribers reload the seasons themselves after receiving it.
	 */
	public OnFlixSeasonEvent() {
	}
}
