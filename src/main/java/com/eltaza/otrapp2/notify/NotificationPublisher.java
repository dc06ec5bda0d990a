/*
 * Receives alarm broadcasts and acts only on notification id 6. For that id it rebuilds the show
 * from its JSON extra. On a new thread it then cancels the show's recording alarm and posts the
 * alarm notification. Any other id is ignored, including a missing one, which reads as 0.
 */
package com.eltaza.otrapp2.notify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.MainThread;

import com.eltaza.otrapp2.pojo.EpgEntry;
import com.eltaza.otrapp2.util.AppUtils;

public class NotificationPublisher extends BroadcastReceiver {

    @Override
    @MainThread
    public void onReceive(final Context context, Intent intent) {
        int id  = intent.getIntExtra("KEY_NOTIFICATION_ID", 0);
        if (id == 6) {
            final EpgEntry show = new EpgEntry();
            show.fromJson(intent.getStringExtra("KEY_NOTIFICATION_SHOW"));

            // Moves the work off the main thread that onReceive runs on. The receiver returns
            // without waiting for the thread to finish.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    AppUtils.cancelRecordingAlarm(context, show);
                    NotificationHelper.getInstance(context).notifyAlarm(show);
                }
            });
            t.start();
        }
    }
}
