/*
 * Adapter for RecordingListCallback that posts events onto the main thread through a Handler on
 * the main Looper. onRecordings and onFinished reach the hooks handleRecordings and onFinishedUi.
 * onStart, onProgress and onError post empty runnables, so a subclass cannot observe them.
 */
package com.eltaza.otrapp2.http.callback;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

import com.eltaza.otrapp2.pojo.Wishlist;

import java.util.List;

public class RecordingListAdapter implements RecordingListCallback {

    /**
     * Receives the Wishlist list given to onRecordings, on the main thread; the default does
     * nothing.
     */
    @UiThread
    public void handleRecordings(@NonNull List<Wishlist> recordings) {}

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
    public final void onRecordings(@NonNull final List<Wishlist> recordings) {
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                handleRecordings(recordings);
            }
        });
    }
}
