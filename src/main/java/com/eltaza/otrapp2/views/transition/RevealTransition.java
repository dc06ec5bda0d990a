/*
 * Animates views that enter or leave a transition with a circular reveal centred on the view.
 * onAppear grows the circle from zero to the radius from radiusOf, and onDisappear shrinks it back
 * to zero; both build their animator through reveal.
 */
package com.eltaza.otrapp2.views.transition;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.os.Build;
import android.transition.TransitionValues;
import android.transition.Visibility;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;

/**
 * Shows an appearing view with a circle growing from its centre, and hides a disappearing one
 * the other way round.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class RevealTransition extends Visibility {

    @Override
    public Animator onAppear(ViewGroup sceneRoot, View view, TransitionValues startValues, TransitionValues endValues) {
        return reveal(view, 0, radiusOf(view));
    }

    @Override
    public Animator onDisappear(ViewGroup sceneRoot, View view, TransitionValues startValues, TransitionValues endValues) {
        return reveal(view, radiusOf(view), 0);
    }

    /**
     * Half the view's diagonal, so the circle reaches the corners: a 200 by 100 view gives
     * hypot(100, 50), about 111.8.
     */
    private static float radiusOf(View view) {
        return (float) Math.hypot(view.getWidth() / 2.0, view.getHeight() / 2.0);
    }

    private static Animator reveal(View view, float from, float to) {
        return ViewAnimationUtils.createCircularReveal(view, view.getWidth() / 2, view.getHeight() / 2, from, to);
    }
}
