package com.eltaza.otrapp2.eventbus;

import b.f.a.k.User;

/**
 * This is sent when the profile data of the current user changed
 */
public class OnProfileStateChangedEvent {
	public User mAccount = null;

	/**
	 * The account may be null and is not checked; getAccount returns this same field.
	 */
	public OnProfileStateChangedEvent(User account) {
		mAccount = account;
	}

	public User getAccount() {
		return mAccount;
	}
}
