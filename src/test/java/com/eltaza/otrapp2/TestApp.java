package com.eltaza.otrapp2;

import com.eltaza.otrapp2.database.ActivityDatabaseHelper;
import com.eltaza.otrapp2.notify.NotificationHelper;
import com.evernote.android.job.JobManager;
import com.squareup.picasso.Picasso;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Field;

/**
 * The real App for tests. Robolectric builds a new application for every test in one process,
 * so the process-wide singletons that App.onCreate sets up once (or that hold the first
 * application's context) are dropped first.
 */
public class TestApp extends App {

    @Override
    public void onCreate() {
        clear(Picasso.class, "singleton");
        clear(ActivityDatabaseHelper.class, "instance");
        clear(JobManager.class, "instance");
        Object helper = clear(NotificationHelper.class, "instance");
        if (helper != null && EventBus.getDefault().isRegistered(helper)) {
            EventBus.getDefault().unregister(helper);
        }
        super.onCreate();
    }

    private static Object clear(Class<?> type, String field) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            Object old = f.get(null);
            f.set(null, null);
            return old;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
