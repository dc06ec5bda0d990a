// Stand-in for the Cast Companion Library's VideoCastConsumerImpl (CCL is not served by any registry): a
// VideoCastConsumer that ignores every event, for subclasses to override what they need.
package com.google.android.libraries.cast.companionlibrary.cast.callbacks;

import com.google.android.gms.cast.MediaQueueItem;

import java.util.List;

public class VideoCastConsumerImpl implements VideoCastConsumer {

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onDisconnectionReason(int reason) {
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectivityRecovered() {
    }

    @Override
    public void onCastAvailabilityChanged(boolean castPresent) {
    }

    @Override
    public void onReconnectionStatusChanged(int status) {
    }

    @Override
    public void onFailed(int resourceId, int statusCode) {
    }

    @Override
    public void onApplicationConnectionFailed(int errorCode) {
    }

    @Override
    public void onApplicationStopFailed(int errorCode) {
    }

    @Override
    public void onApplicationDisconnected(int errorCode) {
    }

    @Override
    public void onDataMessageSendFailed(int errorCode) {
    }

    @Override
    public void onNamespaceRemoved() {
    }

    @Override
    public void onRemoteMediaPlayerStatusUpdated() {
    }

    @Override
    public void onMediaQueueUpdated(List<MediaQueueItem> queueItems, MediaQueueItem item, int repeatMode,
                                    boolean shuffle) {
    }
}
