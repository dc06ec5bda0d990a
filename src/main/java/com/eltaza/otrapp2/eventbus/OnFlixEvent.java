/*
 * Carries no data, so listeners react to the event's arrival alone.
 */
package com.eltaza.otrapp2.eventbus;

public class OnFlixEvent {
	public OnFlixEvent() {
	}
}
