package com.eltaza.otrapp2.eventbus;

import b.f.a.k.Plan;
import b.f.a.k.User;

/**
 * This is fired, when the user has been loaded and premium state was determined by looking
 * at the plan. Premium state is only valid if the user has been loaded as well.
 */
public class OnUserPremiumStateEvent {
	public final User mUser;
	public final Plan mPlan;

	/**
	 * Neither user nor plan is checked, so either may be null; the premium state depends on both
	 * together.
	 */
	public OnUserPremiumStateEvent(User user, Plan plan) {
		mUser = user;
		mPlan = plan;
	}

	public Plan getPlan() {
		return mPlan;
	}

	public User getUser() {
		return mUser;
	}
}
