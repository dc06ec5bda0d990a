// Stand-in for the Cast Companion Library's VideoCastManager (CCL is not served by any registry). A Chromecast is a
// device that is not here: the manager never finds one, so it always reports "not connected", hides the cast
// button and starts no playback.
package com.google.android.libraries.cast.companionlibrary.cast;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumer;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class VideoCastManager {

    private static VideoCastManager instance;

    private final CastConfiguration configuration;
    private final Set<VideoCastConsumer> consumers = new CopyOnWriteArraySet<>();
    private int uiCounter;

    private VideoCastManager(CastConfiguration configuration) {
        this.configuration = configuration;
    }

    public static synchronized VideoCastManager initialize(Context context, CastConfiguration configuration) {
        if (instance == null) {
            if (context == null || configuration == null) {
                throw new IllegalArgumentException("context and configuration are required");
            }
            instance = new VideoCastManager(configuration);
        }
        return instance;
    }

    public static synchronized VideoCastManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(
                    "No VideoCastManager instance was found, did you forget to initialize it?");
        }
        return instance;
    }

    /** No cast device is ever found, so there is never a connection. */
    public boolean isConnected() {
        return false;
    }

    /** The cast button shows only while a cast device is around; none is, so the item is hidden. */
    public MenuItem addMediaRouterButton(Menu menu, int menuResourceId) {
        MenuItem item = menu.findItem(menuResourceId);
        if (item != null) {
            item.setVisible(false);
        }
        return item;
    }

    public void addVideoCastConsumer(VideoCastConsumer listener) {
        if (listener != null) {
            consumers.add(listener);
        }
    }

    public void removeVideoCastConsumer(VideoCastConsumer listener) {
        if (listener != null) {
            consumers.remove(listener);
        }
    }

    public synchronized void incrementUiCounter() {
        uiCounter++;
    }

    public synchronized void decrementUiCounter() {
        if (uiCounter > 0) {
            uiCounter--;
        }
    }

    /** Playback needs a connected cast device; there is none, so nothing is started. */
    public void startVideoCastControllerActivity(Context context, MediaInfo mediaInfo, int position,
                                                 boolean shouldStart) {
        if (mediaInfo == null) {
            throw new IllegalArgumentException("mediaInfo cannot be null");
        }
    }
}
