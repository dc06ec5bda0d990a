package com.eltaza.otrapp2;

import com.eltaza.otrapp2.database.ActivityDatabaseHelper;
import com.eltaza.otrapp2.http.OtrApiClient;
import com.eltaza.otrapp2.notify.NotificationHelper;
import com.eltaza.otrapp2.services.DownloadManager2;
import com.evernote.android.job.JobManager;
import com.squareup.picasso.Picasso;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Field;

/**
 * The real App for tests. Robolectric builds a new application for every test in one process,
 * so the process-wide singletons that App.onCreate sets up once (or that hold the first
 * application's context) are dropped first, and so is the EventBus with the screens of earlier
 * tests still registered on it.
 */
public class TestApp extends App {

    @Override
    public void onCreate() {
        clear(EventBus.class, "defaultInstance");
        clear(Picasso.class, "singleton");
        clear(ActivityDatabaseHelper.class, "instance");
        clear(JobManager.class, "instance");
        clear(DownloadManager2.class, "instance");
        clear(NotificationHelper.class, "instance");
        clear(OtrApiClient.class, "instance");
        super.onCreate();
    }

    static void clear(Class<?> type, String field) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            Object old = f.get(null);
            if (old != null && EventBus.getDefault().isRegistered(old)) {
                EventBus.getDefault().unregister(old);
            }
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
