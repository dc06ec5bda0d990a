/*
 * Single-method callback carrying no data, only a readiness signal.
 */
package com.eltaza.otrapp2.http.callback;

public interface ReadyCallback {
    void onReady();
}
