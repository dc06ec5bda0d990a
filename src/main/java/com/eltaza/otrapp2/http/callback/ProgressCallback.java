package com.eltaza.otrapp2.http.callback;

/**
 * Interface to be notified about the progress of a background task
 */
public interface ProgressCallback {
    /**
     * May be called from any thread; the adapters in this package repost to the main thread.
     */
    void onStart();
    void onProgress(int progress);
    void onError();
    void onFinished();
}
