/*
 * Shows a Material snackbar for each SnackbarEvent posted on the default EventBus, on the main
 * thread, with an optional icon to the left of the text. Construction adds the object as an
 * observer of the given lifecycle, so it joins the bus on resume and leaves it on pause, and
 * receives no events while paused.
 */
package com.eltaza.otrapp2.components

import android.view.View
import android.widget.TextView

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import app.shared.core.events.SnackbarEvent

import com.google.android.material.snackbar.Snackbar
import com.eltaza.otrapp2.R

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class Snacks(private val lifecycle: Lifecycle, val snackbarHolder: View): LifecycleObserver {

    init {
        lifecycle.addObserver(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSnack(event: SnackbarEvent) {
        val snackbar = Snackbar.make(snackbarHolder, event.message, event.duration)

        // Only a positive resource id adds an icon; zero or below leaves plain text.
        if (event.icon > 0) {
            val snackbarTextView = snackbar.view.findViewById<View>(R.id.snackbar_text) as TextView
            snackbarTextView.setCompoundDrawablesWithIntrinsicBounds(event.icon, 0, 0, 0);
            snackbarTextView.compoundDrawablePadding = snackbarHolder.resources
                .getDimensionPixelOffset(R.dimen.snackbar_padding_horizontal)
        }

        snackbar.show()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun registerEventBus() {
        // EventBus throws if the same subscriber is registered twice, so a repeated resume has to
        // check first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun unregisterEventBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }
}
