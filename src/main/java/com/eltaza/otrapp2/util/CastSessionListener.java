/*
 * Passes cast session trouble to an ApiCallback. Each failure, stop-failure, disconnect,
 * suspension, send-failure, namespace-removal and state-failure event calls callback.onFailure().
 * Connection, recovery, queue, availability and player-status events are ignored, so the callback
 * only ever hears about failures.
 */
package com.eltaza.otrapp2.util;

import android.support.annotation.NonNull;

import com.eltaza.otrapp2.http.munix.ApiCallback;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumer;

import java.util.List;

/**
 * Cast-Listener, der die meisten Ereignisse an einen Callback weiterleitet
 */
public final class CastSessionListener implements VideoCastConsumer {

    /**
     * Callback
     */
    @NonNull
    private ApiCallback callback;

    /**
     * Konstruktor
     *
     * @param callback Callback
     */
    public CastSessionListener(@NonNull ApiCallback callback) {
        // The same callback serves all nine forwarding methods and never receives the error code,
        // cause or state values.
        this.callback = callback;
    }

    @Override
    public final void onApplicationConnectionFailed(int errorCode) {
        callback.onFailure();
    }

    @Override
    public final void onMediaQueueUpdated(List<MediaQueueItem> infos, MediaQueueItem currentInfo, int repeatMode, boolean shuffle) {
    }

    @Override
    public final void onReconnectionStatusChanged(int error) {
    }

    @Override
    public final void onCastAvailabilityChanged(boolean willTrigger) {
    }

    @Override
    public final void onApplicationStopFailed(int errorCode) {
        callback.onFailure();
    }

    @Override
    public final void onApplicationDisconnected(int errorCode) {
        callback.onFailure();
    }

    @Override
    public final void onConnected() {
    }

    @Override
    public final void onConnectivityRecovered() {
    }

    @Override
    public final void onDataMessageSendFailed(int errorCode) {
        callback.onFailure();
    }

    @Override
    public final void onDisconnected() {
        // A disconnect with no error code is still reported as a failure.
        callback.onFailure();
    }

    @Override
    public final void onConnectionSuspended(int cause) {
        // A suspension counts as a failure right away. A later onConnectivityRecovered call is
        // ignored, so it does not undo that report.
        callback.onFailure();
    }

    @Override
    public final void onDisconnectionReason(int reason) {
        // Both this method and onDisconnected call onFailure, so one disconnect can reach the
        // callback twice if the library reports both.
        callback.onFailure();
    }

    @Override
    public final void onNamespaceRemoved() {
        callback.onFailure();
    }

    @Override
    public final void onRemoteMediaPlayerStatusUpdated() {
    }

    @Override
    public final void onFailed(int oldState, int newState) {
        callback.onFailure();
    }
}
