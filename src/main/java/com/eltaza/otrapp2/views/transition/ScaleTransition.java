/*
 * Animates a shared element whose width differs between the two screens. Both capture methods
 * store the view's width under one key, and createAnimator turns the two widths into a start
 * scale. The view's height is never captured, so both axes use the width ratio and grow or shrink
 * to 1.
 */
package com.eltaza.otrapp2.views.transition;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.TargetApi;
import android.os.Build;
import android.transition.Transition;
import android.transition.TransitionValues;
import android.view.ViewGroup;

/**
 * Scales a shared element from its size on the previous screen to its size here.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class ScaleTransition extends Transition {

    private static final String WIDTH = "otrapp2:scale:width";

    @Override
    public void captureStartValues(TransitionValues values) {
        values.values.put(WIDTH, values.view.getWidth());
    }

    @Override
    public void captureEndValues(TransitionValues values) {
        values.values.put(WIDTH, values.view.getWidth());
    }

    @Override
    public Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues) {
        if (startValues == null || endValues == null) {
            return null;
        }
        int startWidth = (Integer) startValues.values.get(WIDTH);
        int endWidth = (Integer) endValues.values.get(WIDTH);
        // A zero width gives no usable ratio, and equal widths leave nothing to animate; returning
        // null leaves the view as it is.
        if (startWidth <= 0 || endWidth <= 0 || startWidth == endWidth) {
            return null;
        }
        // A 100 px start width and a 200 px end width give 0.5, so the view grows from half size
        // to full size.
        float from = startWidth / (float) endWidth;
        return ObjectAnimator.ofPropertyValuesHolder(endValues.view,
                PropertyValuesHolder.ofFloat("scaleX", from, 1f),
                PropertyValuesHolder.ofFloat("scaleY", from, 1f));
    }
}
