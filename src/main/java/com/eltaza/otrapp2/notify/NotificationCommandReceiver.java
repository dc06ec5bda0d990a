/*
 * Acts on the COMMAND extra of a notification intent. For RECORD with a positive epg id, it keeps
 * the broadcast alive with goAsync and asks the API client to schedule that single recording. The
 * id and start time are stored locally in the onStartUi callback, and the broadcast is released in
 * onFinishedUi. Notification 10 is cancelled for every RECORD command, even when no id was given.
 */
package com.eltaza.otrapp2.notify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.util.Pair;

import com.eltaza.otrapp2.database.epg.RecordingTable;
import com.eltaza.otrapp2.http.OtrApiClient;
import com.eltaza.otrapp2.http.callback.ProgressAdapter;
import com.eltaza.otrapp2.util.AppUtils;

public class NotificationCommandReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (!intent.hasExtra("COMMAND"))
            return;

        String command = intent.getStringExtra("COMMAND");
        AppUtils.onPause();
        if ("RECORD".equalsIgnoreCase(command)) {

            // A missing extra yields 0, which fails the check below, so nothing is scheduled.
            final long mEpgId = intent.getLongExtra("mEpgId", 0);
            final long mShowStart = intent.getLongExtra("START", 0);
            if (mEpgId > 0) {
                AppUtils.onPause();
                // goAsync lets onReceive return while scheduling continues; pending.finish must be
                // called to end the broadcast.
                final PendingResult pending = goAsync();
                OtrApiClient.getInstance(context).scheduleRecordings(new ProgressAdapter() {
                    @Override
                    public void onStartUi() {
                        RecordingTable.insertRecording(context, new Pair<>(mEpgId, mShowStart));
                    }

                    @Override
                    public void onFinishedUi() {
                        pending.finish();
                    }
                }, new Long[]{mEpgId});
            }
            NotificationHelper.getInstance(context).cancelNotification(10);
        }
    }
}
