/*
 * Reports either an error response with status and text, or a failure.
 */
package com.eltaza.otrapp2.http.callback;

public interface ErrorCallback {
    void onErrorResponse(int status, String response);
    void onFailure();
}
