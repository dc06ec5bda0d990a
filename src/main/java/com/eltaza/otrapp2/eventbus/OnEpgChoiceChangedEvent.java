/*
 * Carries the resource id of the chosen EPG option, which getChooserId returns unchanged.
 */
package com.eltaza.otrapp2.eventbus;

import androidx.annotation.IdRes;

public class OnEpgChoiceChangedEvent {
	@IdRes
	public int id = 0;

	public OnEpgChoiceChangedEvent(@IdRes int id) {
		this.id = id;
	}

	@IdRes
	public int getChooserId() {
		return id;
	}
}
