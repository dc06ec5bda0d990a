/*
 * Carries an EpgControl to listeners, and getEPGControl returns the public, reassignable field.
 */
package com.eltaza.otrapp2.eventbus;

import b.f.a.q.a.EpgControl;

public class OnEpgLoadedEvent {
	public EpgControl mControl = null;

	public OnEpgLoadedEvent(EpgControl control) {
		mControl = control;
	}

	public EpgControl getEPGControl() {
		return mControl;
	}
}
