package com.eltaza.otrapp2.views.transition;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.SharedElementCallback;
import android.os.Build;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Leaves the shared title and row views of the show screen at their normal scale once the
 * entering transition has ended.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class ShowSharedElementCallback extends SharedElementCallback {

    private final WeakReference<Activity> activityRef;

    public ShowSharedElementCallback(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public void onSharedElementEnd(List<String> names, List<View> elements, List<View> snapshots) {
        if (activityRef.get() == null) {
            return;
        }
        for (View view : elements) {
            view.setScaleX(1f);
            view.setScaleY(1f);
        }
    }
}
