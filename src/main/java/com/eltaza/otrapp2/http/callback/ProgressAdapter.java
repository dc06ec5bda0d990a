/*
 * Base ProgressCallback adapter: each of the four events is posted to the main thread through a
 * Handler on the main Looper. Each is then forwarded to the matching hook, onStartUi,
 * onProgressUi, onErrorUi or onFinishedUi. The event methods are final, so subclasses override
 * only the hooks, which run asynchronously on the main thread.
 */
package com.eltaza.otrapp2.http.callback;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.UiThread;

public class ProgressAdapter implements ProgressCallback {

    @UiThread
    public void onStartUi() {}

    /**
     * Receives the same int passed to onProgress, with no scaling or clamping applied.
     */
    @UiThread
    public void onProgressUi(int value) {}

    @UiThread
    public void onErrorUi() {}

    @UiThread
    public void onFinishedUi() {}

    @Override
    public final void onStart() {
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                onStartUi();
            }
        });
    }

    @Override
    public final void onProgress(final int progress) {
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                onProgressUi(progress);
            }
        });
    }

    @Override
    public final void onError() {
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                onErrorUi();
            }
        });
    }

    @Override
    public final void onFinished() {
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                onFinishedUi();
            }
        });
    }
}
