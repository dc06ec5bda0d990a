/*
 * Adapter for ErrorCallback that posts both error paths onto the main thread. It forwards status
 * and message to handleErrorResponse and failures to handleFailure.
 */
package com.eltaza.otrapp2.http.callback;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.UiThread;

public class ErrorAdapter implements ErrorCallback {

    @UiThread
    public void handleFailure() {}

    @UiThread
    public void handleErrorResponse(int status, String message) {}

    /**
     * status and message are final so the posted Runnable can capture them; message may be null,
     * and nothing here checks it.
     */
    @Override
    public final void onErrorResponse(final int status, final String message) {
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                handleErrorResponse(status, message);
            }
        });
    }

    @Override
    public final void onFailure() {
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                handleFailure();
            }
        });
    }
}
