/*
 * Android service that keeps downloads alive in the background. On creation it subscribes to the
 * default EventBus, gets the shared DownloadManager2 and, if the wakelock setting is on, takes a
 * partial wake lock that lapses after 30 seconds. It cannot be bound and asks to be restarted
 * after being killed. It stops itself when an EmptyServiceMarker arrives while the manager counts
 * no active downloads, and on destruction it leaves the bus and releases the lock if it is still
 * held.
 */
package com.eltaza.otrapp2.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;

import com.eltaza.otrapp2.holder.service.EmptyServiceMarker;
import com.eltaza.otrapp2.holder.service.ServiceTask;
import com.eltaza.otrapp2.settings.AppSettings;
import com.eltaza.otrapp2.util.AppUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Keeps downloads running in the background. It stops itself when an EmptyServiceMarker arrives and
 * no download is active.
 */
public class BackgroundDownloadService extends Service {
    private DownloadManager2 downloadManager = null;
    private PowerManager.WakeLock wakeLock = null;

    @Override
    public void onCreate() {
        super.onCreate();
        AppUtils.log();
        // EventBus throws if an object registers twice, so the check keeps a repeated onCreate
        // from failing.
        if(!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        
        downloadManager = DownloadManager2.getInstance(BackgroundDownloadService.this);
        wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DownloadWakelock");
        if(AppSettings.getInstance(BackgroundDownloadService.this).wakelock && !wakeLock.isHeld()) {
            AppUtils.log();
            // The 30-second timeout releases the lock on its own, even if onDestroy never runs.
            wakeLock.acquire(30000L);
        }
    }

    /**
     * Only logs the task; it does not change the service's state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ServiceTask serviceTask){
        new StringBuilder("V::event=").append(serviceTask);
        AppUtils.debugLog();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EmptyServiceMarker emptyServiceC){
        new StringBuilder("V::Count STATUS_DOWNLOADING=").append(downloadManager.countActiveDownloads());
        AppUtils.log();
        // The marker only stops the service when nothing is downloading; otherwise it is ignored
        // and the service keeps running.
        if(downloadManager.countActiveDownloads() == 0)
            stopSelf();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppUtils.log();
        // START_STICKY lets the system recreate the service after killing it.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppUtils.log();
        if(EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        // The lock is taken only when the setting allows and may already have timed out, and
        // releasing a lock that is not held throws, so the check is required.
        if(wakeLock.isHeld()) {
            AppUtils.log();
            wakeLock.release();
        }
    }
}
