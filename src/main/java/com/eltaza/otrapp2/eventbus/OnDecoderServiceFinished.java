package com.eltaza.otrapp2.eventbus;

/**
 * This object is raised when the hidden decoder service finished the request
 */
public class OnDecoderServiceFinished {
	/**
	 * Carries no payload, so subscribers learn only that the request ended, not its outcome.
	 */
	public OnDecoderServiceFinished() {
	}
}
