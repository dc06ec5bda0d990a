/*
 * Adapter for BlockListCallback that posts every callback onto the main thread through a new
 * Handler bound to the main Looper, then calls the matching overridable hook. The callback methods
 * are final, so subclasses override only handleBlocks, onErrorUi or onFinishedUi. onStart and
 * onProgress post empty runnables, so they have no hook and the progress value goes nowhere.
 */
package com.eltaza.otrapp2.http.callback;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

import com.eltaza.otrapp2.pojo.DownloadItem;

import java.util.List;

public class BlockListAdapter implements BlockListCallback {

    /**
     * Runs on the main thread with the list passed to onBlocks; the default does nothing.
     */
    @UiThread
    public void handleBlocks(@NonNull List<DownloadItem> recordings) {}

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
            }
        });
    }

    @Override
    public final void onProgress(int percent) {
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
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

    @Override
    public final void onBlocks(final @NonNull List<DownloadItem> recordings) {
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                handleBlocks(recordings);
            }
        });
    }
}
