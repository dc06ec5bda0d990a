/*
 * Adapter for ChannelListCallback that re-posts each call onto the main thread with a Handler on
 * the main Looper. onChannels forwards the list to the overridable handleChannels, while onStart
 * posts an empty runnable and offers no hook.
 */
package com.eltaza.otrapp2.http.callback;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

import com.eltaza.otrapp2.pojo.ScoreEntry;

import java.util.List;

public class ChannelListAdapter implements ChannelListCallback {

    /**
     * Runs on the main thread; the default does nothing.
     */
    @UiThread
    public void handleChannels(@NonNull List<ScoreEntry> schedule) {}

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
    public final void onChannels(final @NonNull List<ScoreEntry> schedule) {
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                handleChannels(schedule);
            }
        });
    }
}
