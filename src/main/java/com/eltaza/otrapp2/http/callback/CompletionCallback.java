/*
 * Subtype of ProgressCallback that adds no methods of its own.
 */
package com.eltaza.otrapp2.http.callback;

public interface CompletionCallback extends ProgressCallback {

}
