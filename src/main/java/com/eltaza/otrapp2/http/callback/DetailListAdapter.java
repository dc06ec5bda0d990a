/*
 * Adapter for DetailListCallback that moves each callback onto the main thread by posting a
 * Runnable to a Handler on the main Looper. Only onDetails and onFinished reach overridable hooks,
 * handleDetails and onFinishedUi. onStart, onProgress and onError post empty runnables, so
 * subclasses see no start, progress or error events.
 */
package com.eltaza.otrapp2.http.callback;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

import com.eltaza.otrapp2.pojo.RecordingInfo;

import java.util.List;

public class DetailListAdapter implements DetailListCallback {

    /**
     * Called on the main thread with the list given to onDetails; the default is empty.
     */
    @UiThread
    public void handleDetails(@NonNull List<RecordingInfo> recordingInfos) {}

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
    public final void onDetails(final @NonNull List<RecordingInfo> recordingInfos) {
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                handleDetails(recordingInfos);
            }
        });
    }
}
