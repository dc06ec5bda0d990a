/*
 * Adapter for HeaderListCallback that posts callbacks onto the main thread through a Handler on
 * the main Looper. Only onFinished reaches a hook, onFinishedUi. onStart, onProgress, onError and
 * onHeaders post empty runnables, so the header list is not passed on.
 */
package com.eltaza.otrapp2.http.callback;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

import com.eltaza.otrapp2.pojo.EpgEntry;

import java.util.List;

public class HeaderListAdapter implements HeaderListCallback {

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

    /**
     * Unlike the other callback methods this one is not final, so a subclass that needs the
     * headers must override it directly; that override then runs on the caller's thread unless it
     * posts the work itself.
     */
    @Override
    public void onHeaders(final @NonNull List<EpgEntry> headers) {
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }
}
