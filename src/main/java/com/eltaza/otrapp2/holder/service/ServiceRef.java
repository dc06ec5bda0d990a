/*
 * Immutable reference to one Download service, set at construction.
 */
package com.eltaza.otrapp2.holder.service;

import com.eltaza.otrapp2.services.Download;

public final class ServiceRef {
    public final Download service;

    public ServiceRef(Download service) {
        this.service = service;
    }
}
