/*
 * Adapter for JobListCallback that posts every event onto the main thread through a Handler on the
 * main Looper. It forwards onJobs, onProgress and onFinished to handleJobs, onProgressUi and
 * onFinishedUi. onStart and onError post empty runnables.
 */
package com.eltaza.otrapp2.http.callback;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

import com.eltaza.otrapp2.pojo.Station;

import java.util.List;

public class JobListAdapter implements JobListCallback {

    @UiThread
    public void handleJobs(@NonNull List<Station> jobs) {}

    /**
     * Receives the value passed to onProgress unchanged, on the main thread; no range is enforced
     * here.
     */
    @UiThread
    public void onProgressUi(int percent) {}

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
    public final void onProgress(final int percent) {
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                onProgressUi(percent);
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
    public final void onJobs(final @NonNull List<Station> jobs) {
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                handleJobs(jobs);
            }
        });
    }
}
