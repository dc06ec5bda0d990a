// Stand-in for the Cast SDK's MediaQueueItem (play-services-cast is not served here): the item type of the
// queue callback in VideoCastConsumer; no queue exists without a cast device.
package com.google.android.gms.cast;

public class MediaQueueItem {

    private MediaQueueItem() {
    }
}
