/*
 * GCM task service whose task hooks do nothing: onRunTask returns 0, which GcmNetworkManager
 * treats as success, and onInitializeTasks is empty. Binding calls the superclass but returns a
 * LocalBinder that has no members. A start with a null intent stops the service and asks not to be
 * recreated; any other start is passed to the superclass.
 */
package com.eltaza.otrapp2.services;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;
import com.eltaza.otrapp2.util.AppUtils;

public class NightService extends GcmTaskService {
    private final IBinder binder = new LocalBinder();

    @Override
    public final int onRunTask(TaskParams taskParams) {
        return 0;
    }

    @Override
    public final void onInitializeTasks() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        super.onBind(intent);
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppUtils.log();
        if(intent == null) {
            AppUtils.log();
            stopSelf();
            return START_NOT_STICKY;
        }
        if("test".equals(intent.getAction())){
            AppUtils.log();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public final class LocalBinder extends Binder {

    }
}
