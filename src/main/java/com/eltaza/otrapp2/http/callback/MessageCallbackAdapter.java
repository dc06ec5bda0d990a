/*
 * Adapter for MessageCallback that posts both outcomes onto the main thread, calling handleMessage
 * with the UserAccount or calling handleFailure.
 */
package com.eltaza.otrapp2.http.callback;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

import com.eltaza.otrapp2.pojo.UserAccount;

public class MessageCallbackAdapter implements MessageCallback {

    /**
     * The default is empty; it runs on the main thread.
     */
    @UiThread
    public void handleMessage(@NonNull UserAccount message) {}

    @UiThread
    public void handleFailure() {}

    /**
     * Not final, unlike onFailure, so a subclass may override it and skip the main-thread hop
     * entirely.
     */
    @Override
    public void onMessage(final @NonNull UserAccount message) {
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                handleMessage(message);
            }
        });
    }

    @Override
    public final void onFailure() {
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                handleFailure();
            }
        });
    }
}
