package org.ralrabex.shield.Activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Sets the final visibility of the progress view once its fade animation ends.
 *
 * <p>It does not remove the view from the layout hierarchy.</p>
 *
 * @see PackageManagerActivity
 */
class ProgressAnimatorListener extends AnimatorListenerAdapter {

    final View view;
    final PackageManagerActivity activity;
    final boolean visible;

    ProgressAnimatorListener(PackageManagerActivity activity, View view, boolean visible) {

        this.activity = activity;
        this.view = view;
        this.visible = visible;
    }

    /**
     * Runs when the fade ends and fixes the view's visibility to the requested state, VISIBLE
     * after a fade-in and GONE after a fade-out.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
