/*
 * Runnable that calls onShow on whatever listener the given manager holds when it runs.
 */
package com.eltaza.otrapp2.flix;

public final class ListenerNotifier implements Runnable {
    final FlixManager manager;

    public ListenerNotifier(FlixManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        // The listener is read at run time, so it must be non-null by then.
        manager.listener.onShow();
    }
}
