/*
 * Immutable reference to one Download service, fixed once at construction.
 */
package com.eltaza.otrapp2.holder.service;

import com.eltaza.otrapp2.services.Download;

public final class ServiceWrapper {
	
	public final Download service;

	/**
	 * @param service The [Download] service
	 */
	public ServiceWrapper(Download service) {
		this.service = service;
	}
}
