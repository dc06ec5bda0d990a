package com.eltaza.otrapp2;

import com.eltaza.otrapp2.database.ActivityDatabaseHelper;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;

/**
 * The real App for tests. Robolectric builds a new application for every test in one process,
 * so the process-wide singletons that App.onCreate sets up once are dropped first.
 */
public class TestApp extends App {

    @Override
    public void onCreate() {
        clear(Picasso.class, "singleton");
        clear(ActivityDatabaseHelper.class, "instance");
        super.onCreate();
    }

    private static void clear(Class<?> type, String field) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
