// Stand-in for the Cast Companion Library's VideoCastConsumer (CCL is not served by any registry): the cast events
// a consumer hears. Without a cast device VideoCastManager never raises any of them.
package com.google.android.libraries.cast.companionlibrary.cast.callbacks;

import com.google.android.gms.cast.MediaQueueItem;

import java.util.List;

public interface VideoCastConsumer {

    void onConnected();

    void onDisconnected();

    void onDisconnectionReason(int reason);

    void onConnectionSuspended(int cause);

    void onConnectivityRecovered();

    void onCastAvailabilityChanged(boolean castPresent);

    void onReconnectionStatusChanged(int status);

    void onFailed(int resourceId, int statusCode);

    void onApplicationConnectionFailed(int errorCode);

    void onApplicationStopFailed(int errorCode);

    void onApplicationDisconnected(int errorCode);

    void onDataMessageSendFailed(int errorCode);

    void onNamespaceRemoved();

    void onRemoteMediaPlayerStatusUpdated();

    void onMediaQueueUpdated(List<MediaQueueItem> queueItems, MediaQueueItem item, int repeatMode,
                             boolean shuffle);
}
