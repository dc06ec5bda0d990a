/*
 * Start signal and ScoreEntry list delivery, without the ProgressCallback events.
 */
package com.eltaza.otrapp2.http.callback;

import android.support.annotation.NonNull;

import com.eltaza.otrapp2.pojo.ScoreEntry;

import java.util.List;

public interface ChannelListCallback {
    void onStart();
    void onChannels(@NonNull List<ScoreEntry> schedule);
}
