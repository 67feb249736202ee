/*
 * Sets a view's final visibility when its fade ends, VISIBLE when visible is true and GONE
 * otherwise, so the progress bar shows only while loading.
 */
package org.ralrabex.shield.Activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class ShowViewOnEndListener extends AnimatorListenerAdapter {
    final FirewallActivity host;
    final View view;
    final boolean visible;

    ShowViewOnEndListener(FirewallActivity host, View view, boolean visible){
        this.host = host;
        this.view = view;
        this.visible = visible;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
