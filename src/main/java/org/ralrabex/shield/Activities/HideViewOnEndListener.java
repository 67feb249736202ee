/*
 * Sets a view's final visibility when its fade ends, GONE when visible is true and VISIBLE
 * otherwise, so the list stays hidden while loading shows.
 */
package org.ralrabex.shield.Activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class HideViewOnEndListener extends AnimatorListenerAdapter {
    final FirewallActivity host;
    final View view;
    final boolean visible;

    HideViewOnEndListener(FirewallActivity host, View view, boolean visible){
        this.host = host;
        this.view = view;
        this.visible = visible;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        view.setVisibility(visible ? View.GONE : View.VISIBLE);
    }
}
