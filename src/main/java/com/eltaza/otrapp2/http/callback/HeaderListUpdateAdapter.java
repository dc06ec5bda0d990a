/*
 * Relays HeaderListUpdateCallback events onto the main thread: each method creates a Handler on
 * the main Looper and posts a Runnable. onHeaderList and onFinished forward to handleHeaderList
 * and onFinishedUi, while onStart, onProgress and onError post empty runnables. The hooks run
 * later on the main thread, so they must not assume they run before the calling method returns.
 */
package com.eltaza.otrapp2.http.callback;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

import com.eltaza.otrapp2.pojo.EpgEntry;

import java.util.List;

/**
 * Adapter class so implementers only need to react to certain methods of the callback
 */
@SuppressWarnings("unused")
public class HeaderListUpdateAdapter implements HeaderListUpdateCallback {

    @UiThread
    public void handleHeaderList(@NonNull List<EpgEntry> headerList) {}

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
    public final void onHeaderList(final @NonNull List<EpgEntry> epgList) {
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                handleHeaderList(epgList);
            }
        });
    }
}
