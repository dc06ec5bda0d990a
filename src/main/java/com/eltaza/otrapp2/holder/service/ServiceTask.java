/*
 * Immutable settings for one run of a Download service: start time, retry count, flags, delay and
 * timeout, plus a context that does not keep itself alive.
 */
package com.eltaza.otrapp2.holder.service;

import android.content.Context;

import com.eltaza.otrapp2.services.Download;

import java.lang.ref.WeakReference;

public final class ServiceTask {
	
	public final WeakReference<Context> context;
	public final Download service;
	public final long startTime;
	public final long timeout;
	public final long delay;
	public final int flags;
	public final int retries;

	/**
	 * @param context       Context, held only weakly
	 * @param service       The [Download] service
	 */
	public ServiceTask(
			Context context,
			Download service,
			long startTime,
			int retries,
			int flags,
			long delay,
			long timeout) {
		// context.get() returns null once the context has been collected, so readers must check
		// it.
		this.context = new WeakReference<>(context);
		this.service = service;
		this.startTime = startTime;
		this.retries = retries;
		this.flags = flags;
		this.delay = delay;
		this.timeout = timeout;
	}
	
}
