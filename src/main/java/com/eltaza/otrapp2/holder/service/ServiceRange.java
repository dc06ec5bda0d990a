/*
 * Ties a Download service to a from/to pair of ints; no ordering between from and to is enforced
 * here.
 */
package com.eltaza.otrapp2.holder.service;

import android.support.annotation.NonNull;

import com.eltaza.otrapp2.services.Download;

public final class ServiceRange {
	
	@NonNull
	public final Download service;
	public final int from;
	public final int to;

	public ServiceRange(@NonNull Download service, int from, int to) {
		this.service = service;
		this.from = from;
		this.to = to;
	}
}
